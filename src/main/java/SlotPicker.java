/**
 * Animates the heads-up opponent's portrait. It picks one frame of each of the portrait's three
 * parts (TableData columns 1-4, 5-9 and 10-14; column 0 is the base) from the clock and the
 * reaction phase: 1 after a bet or call, 2 after an all-in, 3 after a fold.
 */
public final class SlotPicker {
    public int phase;
    private int firstFrame = 1, secondFrame = 5, thirdFrame = 10;
    private long phaseStart;

    public final void setPhase(int p) {
        phase = p;
        phaseStart = System.currentTimeMillis();
    }

    /**
     * Returns true when a chosen frame changed, so the caller rebuilds its background.
     */
    public final boolean update() {
        long now = System.currentTimeMillis();
        long t = now - phaseStart;
        // At rest the head blinks for 150 ms every 4 s.
        int a = now % 4000 < 150 ? 2 : 1;
        int b = 5, c = 10;
        // A reaction plays for 2 s, one hand frame per 250 ms.
        if (phase != 0 && t < 2000) {
            int step = (int) (t / 250) % 5;
            if (phase == 3) {
                a = 4;
                b = 5 + step;
            } else if (phase == 2) {
                a = 3;
                b = 5 + step;
                c = 10 + step;
            } else {
                c = 10 + step;
            }
        }
        boolean changed = a != firstFrame || b != secondFrame || c != thirdFrame;
        firstFrame = a;
        secondFrame = b;
        thirdFrame = c;
        return changed;
    }

    public final int getFirstFrame() {
        return firstFrame;
    }

    public final int getSecondFrame() {
        return secondFrame;
    }

    public final int getThirdFrame() {
        return thirdFrame;
    }
}
