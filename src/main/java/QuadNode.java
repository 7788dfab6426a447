/**
 * Tree node holding a parent, four child slots, a grid column and row, and three int fields.
 */
public final class QuadNode {

    QuadNode parent;
    QuadNode[] children;
    int depth;
    int weight;
    int count;
    int col;
    int row;

    public QuadNode(int col, int row) {
        this.children = new QuadNode[4];
        this.col = col;
        this.row = row;
    }
}
