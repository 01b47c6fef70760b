/**
 * Finds a shortest four-way grid path on the current tile map layer with A*. findPath seeds a
 * binary min-heap open list with the start, repeatedly pops the node with the lowest cost plus
 * estimate into visitedNodes, and expands its up, down, left and right neighbours. relaxNeighbor
 * lowers the cost of a neighbour already in the heap and addOpenNode pushes a new one; both
 * restore heap order through siftUp, while findPath sifts down after each pop. Parent links are
 * indexes into visitedNodes, which only grows during a search, so the links stay valid. The
 * working arrays are rebuilt on each call and released at its end, leaving path as the result.
 */
final class PathFinder {
    private int startX;

    private int startY;

    private int targetX;

    private int targetY;

    // Binary heap of open nodes (index 0 unused); each node is {x, y, cost, heuristic, parentIndex, cost + heuristic}
    private int[][] openList;

    /**
     * Closed list in pop order. A node's index here is the parent index its children store.
     */
    private int[][] visitedNodes;

    /**
     * Result nodes ordered from start to target. Length 0 means the target was not reached.
     */
    private int[][] path;
    
    public PathFinder() {
    }

    /**
     * Returns the nodes from start to target inclusive, each as a six-int node array; a start
     * equal to the target yields one node. When the heap empties first, the result is empty and
     * the player's moving flag is cleared.
     */
    public final int[][] findPath(int startX,int startY,int targetX,int targetY) {
        this.startX = startX;
        this.startY = startY;
        this.targetX = targetX;
        this.targetY = targetY;

        this.path = new int[0][];

        this.openList = new int[2][];
        int heuristic = this.heuristic(this.startX, this.startY);
        this.openList[0] = new int[0];
        // The start node has cost 0 and parent 0. Cost 0 is what stops the walk back along parents
        // below.
        this.openList[1] = new int[]{this.startX, this.startY, 0, heuristic, 0, heuristic};

        this.visitedNodes = new int[0][];

        while (this.openList.length > 1) {
            // Pop: the heap root moves to the end of visitedNodes, the last heap entry takes the
            // root's place, and the array shrinks by one before sifting down.
            this.visitedNodes = resizeNodeArray(this.visitedNodes, this.visitedNodes.length, 1);
            this.visitedNodes[this.visitedNodes.length - 1] = this.openList[1];
            int last = this.openList.length - 1;
            this.openList[1] = this.openList[last];
            this.openList = resizeNodeArray(this.openList, last, -1);

            int node = 1, heapSize = this.openList.length - 1;

            while ((node << 1) <= heapSize) {
                int left;
                int smaller;
                int right = (left = node << 1) + 1;

                // Picks the smaller child. When the right child is missing, the left is taken;
                // when the left is not strictly smaller, the right is taken.
                if (right > heapSize || this.openList[left][5] < this.openList[right][5]) {
                    smaller = left;
                } else {
                    smaller = right;
                }
                if (this.openList[node][5] > this.openList[smaller][5]) {
                    int[] entry = this.openList[node];
                    this.openList[node] = this.openList[smaller];
                    this.openList[smaller] = entry;
                    node = smaller;
                } else {
                    break;
                }
            }

            //判断是否完成寻路
            int popped = this.visitedNodes.length - 1;
            // The target is tested when it is popped, not when it is pushed, so its cost is final.
            if (this.visitedNodes[popped][0] == this.targetX
                    && this.visitedNodes[popped][1] == this.targetY) {
                this.path = resizeNodeArray(this.path, 0, 1);
                this.path[this.path.length - 1] = this.visitedNodes[this.visitedNodes.length - 1];

                // Walks parent links and prepends each parent until it reaches the cost-0 start. A
                // target three steps away gives four nodes with costs 0, 10, 20 and 30.
                while (this.path[0][2] != 0) {
                    this.path =  resizeNodeArray(this.path, 0, 1);
                    this.path[0] = this.visitedNodes[this.path[1][4]];
                }

                this.startX = this.targetX; 
                this.startY = this.targetY;
                break;
            }
            //寻路
            int parentNode = this.visitedNodes.length - 1;
            int parentX = this.visitedNodes[parentNode][0];
            int parentY = this.visitedNodes[parentNode][1];
            int neighborX = 0;
            int neighborY = 0;


            //上
            neighborY = parentY - 1;
            // relaxNeighbor runs before isNotVisited and may update an open node as a side effect.
            // A match in the heap returns false, so the same node is never pushed twice.
            if (neighborY >= 0 //判断坐标是否有效
                    && isWalkable(parentX, neighborY) //是否可通过
                    && this.relaxNeighbor(parentX, neighborY, parentNode) //邻居节点是否存在于OPEN表
                    && this.isNotVisited(parentX, neighborY)) { //邻居节点是否存在于CLOSE表
                this.addOpenNode(parentX, neighborY, parentNode); //将邻居节点添加到OPEN表
            }

            //下
            neighborY = parentY + 1;
            if (neighborY < TileMap.getInstance().getCurrentLayer().rowCount
                    && isWalkable(parentX, neighborY)
                    && this.relaxNeighbor(parentX, neighborY, parentNode)
                    && this.isNotVisited(parentX, neighborY)) { 
                this.addOpenNode(parentX, neighborY, parentNode);
            }

            //左
            neighborX = parentX - 1;
            neighborY = parentY;
            if (neighborX >= 0
                    && isWalkable(neighborX, parentY)
                    && this.relaxNeighbor(neighborX, neighborY, parentNode)
                    && this.isNotVisited(neighborX, neighborY)) {
                this.addOpenNode(neighborX, neighborY, parentNode);
            }

            //右
            neighborX = parentX + 1;
            neighborY = parentY;
            if (neighborX < TileMap.getInstance().getCurrentLayer().colCount
                    && isWalkable(neighborX, neighborY)
                    && this.relaxNeighbor(neighborX, neighborY, parentNode)
                    && this.isNotVisited(neighborX, neighborY)) {
                this.addOpenNode(neighborX, neighborY, parentNode);
            }


        }

        // Drops the working lists so that only path stays referenced.
        this.openList = null;
        this.visitedNodes = null;
        if (this.path.length == 0) {
        	GameCanvas.player.moving = false;
        }
        return this.path;
    }

    /**
     * Returns true when (x, y) is not in the heap. When it is, and reaching it via nodeIndex costs
     * less, its cost, parent and sum are updated and it sifts up, since its key only shrank; in
     * both cases the result is false.
     */
    private final boolean relaxNeighbor(int x, int y, int nodeIndex) {
        for (int i = openList.length - 1; i > 0; i--) {
            if (openList[i][0] == x && openList[i][1] == y) {
                int newCost;
                if ((newCost = moveCost(x, y, nodeIndex)) < openList[i][2]) {
                    openList[i][2] = newCost;
                    openList[i][4] = nodeIndex;
                    openList[i][(5)] = openList[i][2] + openList[i][3];
                    siftUp(i);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan of the closed list, so each check grows with the number of nodes popped so far.
     */
    private final boolean isNotVisited(int x, int y) {
        for (int i = visitedNodes.length - 1; i >= 0; i--) {
            if (visitedNodes[i][0] == x && visitedNodes[i][1] == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * TileMap takes y before x here.
     */
    private static boolean isWalkable(int x,int y) {
        return TileMap
                .getInstance().isWalkableTile(y,x);
    }

    /**
     * Appends the node at the heap's end and sifts it up. parentIndex indexes visitedNodes, from
     * which moveCost reads the parent's position and cost.
     */
    private final void addOpenNode(int x, int y, int parentIndex) {
        openList = resizeNodeArray(openList, openList.length, 1);
        int cost = moveCost(x, y, parentIndex);
        int heuristic = heuristic(x, y);
        openList[openList.length - 1] = new int[]{x, y, cost, heuristic,
                parentIndex, cost + heuristic};
        siftUp(openList.length - 1);
    }

    /**
     * Swaps the entry with its parent at index/2 while its sum is strictly smaller, so equal keys
     * stay where they are.
     */
    private final void siftUp(int index) {
        int node = index;
        while (node > 1) {
            int parent = node >> 1;
            if (openList[node][(5)] < openList[parent][(5)]) {
                int[] entry = openList[node];
                openList[node] = openList[parent];
                openList[parent] = entry;
                node = parent;
            } else {
                break;
            }
        }
    }

    /**
     * Adds 10 when (x, y) shares a coordinate with visitedNodes[parentIndex], otherwise 14. The
     * four neighbours built here always share one, so a parent cost of 30 gives 40.
     */
    private final int moveCost(int x, int y, int parentIndex) {

        int parentX = visitedNodes[parentIndex][0];

        int parentY = visitedNodes[parentIndex][1];

        int parentCost = visitedNodes[parentIndex][2];

        if ((parentX - x) == 0 || (parentY - y) == 0) {
            return parentCost + 10;
        } else {
            return parentCost + 14;
        }
    }

    /**
     * Manhattan distance scaled by 10 to match the step cost. From (0,0) to a target at (3,2) it
     * gives 50.
     */
    private final int heuristic(int x, int y) {
        return (10 * Math.abs(targetX - x) + 10 * Math
                .abs(targetY - y));
    }

    /**
     * Returns a new array of length plus offset. A positive offset opens that many null slots at
     * index (index 0, offset 1 prepends one). A negative offset removes -offset entries starting
     * at index; with index = length-1 it drops the last slot.
     */
    private static int[][] resizeNodeArray(int[][] original, int index,
            int offset) {
        int[][] resized = new int[original.length + offset][];
        System.arraycopy(original, 0, resized, 0, index);
        if (offset > 0) {
            System.arraycopy(original, index, resized, index + offset,
                    original.length - index);
        } else {
            System.arraycopy(original, index - offset, resized, index,
                    original.length + offset - index);
        }
        return resized;
    }
}
