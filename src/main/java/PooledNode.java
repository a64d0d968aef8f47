/**
 * Keeps a stack of 50 spare nodes so that acquire can hand one out without allocating. top indexes
 * the last spare node and is -1 when none remain; initPool must run before acquire or release.
 * Only tag is reset, so nodes come back holding their old field values.
 */
public final class PooledNode {
    private static int top;
    private static PooledNode[] pool;

    public int tag;
    public byte kind;
    public byte state;
    public byte phase;
    public byte priority;
    public int offset;
    public String text;
    public int width;
    public int height;
    public int count;
    public String caption;
    public String tooltip;

    public PooledNode(int tag) {
        this.tag = tag;
    }

    public static final void initPool() {
        pool = null;
        PokerGameScreen.runGc();
        pool = new PooledNode[50];
        for (int i = 0; i < 50; i++) {
            pool[i] = new PooledNode(-1);
        }
        top = 49;
    }

    /**
     * Once all 50 spare nodes are out, a new node is made.
     */
    public static final PooledNode acquire(int tag) {
        if (top >= 0) {
            PooledNode node = pool[top];
            // The slot is nulled so the pool stops referencing a node in use.
            pool[top--] = null;
            node.tag = tag;
            return node;
        }
        return new PooledNode(tag);
    }

    public static final void release(PooledNode node) {
        // A full pool drops the node instead of storing it.
        if (top < 49) {
            pool[++top] = node;
        }
    }
}
