/**
 * Entry with a stake range and its display text.
 */
public final class Wager {

    public int value;
    public int  lineBreak;
    public boolean isPrimary;
    public StringBuffer label;
    public int  minBet;
    public int  maxBet;
    public byte stage;
    public byte finalStage;
    public int  score;
    public int  count;
    public long timestamp;
    public StringBuffer display;
    public long sortKey;

    /**
     * buildDisplay puts the currency prefix first and adds the suffix only when lineBreak is 1.
     */
    private String currencySymbol = "$";
    private String newLineSuffix  = " NL";

    public Wager(int value, byte lineBreak, boolean isPrimary, String label,
                 int minBet, int maxBet, byte stage, byte finalStage,
                 int score, int count, long timestamp) {

        this.value     = value;
        this.lineBreak = lineBreak;
        this.isPrimary = isPrimary;
        this.label     = new StringBuffer(label);
        this.minBet    = minBet;
        this.maxBet    = maxBet;
        this.stage     = stage;
        this.finalStage = finalStage;
        this.score     = score;
        this.count     = count;
        this.timestamp = timestamp;

        // sortKey and display are derived last, from the fields set above. After minBet, maxBet,
        // stage, finalStage, isPrimary or lineBreak changes, these methods must be called again.
        updateSortKey();
        buildDisplay();
    }

    public final void updateSortKey() {
        // Every primary entry gets 1. Others get -(minBet * 100) + finalStage * 10 + stage: minBet
        // 5, finalStage 3 and stage 2 give -500 + 30 + 2 = -468. The value is computed as an int,
        // then widened.
        sortKey = (long) (isPrimary
            ? 1L
            : (0 - minBet * 100 + finalStage * 10 + stage));
    }

    public final void buildDisplay() {
        // For minBet 5 and maxBet 10 this builds "$.05-.10", and "$.05-.10 NL" when lineBreak is
        // 1.
        display = new StringBuffer(12);
        display.append(currencySymbol);
        appendAmount(minBet);
        display.append('-');
        appendAmount(maxBet);
        if (this.lineBreak == 1) {
            display.append(newLineSuffix);
        }
    }

    private void appendAmount(int amount) {
        // Traces: 5 gives ".05", 42 gives ".42", 2500 gives "25", 250000 gives "2.5K" and 205000
        // gives "2K". The digit after the point appears only when the remainder is at least 10000.
        if (amount > 99) {
            if (amount >= 100000) {
                int hundredThousands = amount / 100000;
                display.append(hundredThousands);
                if (amount - hundredThousands * 100000 >= 10000) {
                    display.append('.');
                    display.append(amount / 10000 % 10);
                }
                display.append('K');
            } else {
                display.append(amount / 100);
            }
        } else {
            display.append('.');
            if (amount < 10) display.append('0');
            display.append(amount);
        }
    }

    public final boolean isFinalStage() {
        return this.stage == this.finalStage;
    }

    public final String toString() {
        return new StringBuffer()
            .append(value).append(" ")
            .append(lineBreak).append(" ")
            .append(isPrimary).append(" ")
            .append(label).append(" ")
            .append(minBet).append("-").append(maxBet).append(" ")
            .append(stage).append("/").append(finalStage)
            .toString();
    }
}
