package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Smolecule;
import beldetia.struc.StaticMolecule;
import beldetia.struc.WSmolecule;

import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of Horton's algorithm with some modifications
 * for calculating the smallest set of smallest rings (SSSR)
 * of a molecule.
 */
public final class SSSR implements CallbackIface {
    private static final Logger logger = Logger.getLogger(SSSR.class.getName());

    /**
     * Debug flag, not used.
     */
    private static boolean DEBUG_STRS = false;
    /**
     * A ring size limit.
     * Rings of this size or bigger do not get included in CSSR.
     */
    static final int CAGELIMIT = 14;


    /**
     * The class of messages.
     */
    final class IMessage {
        int first;
        BitSet last;
        int firstEdge;
        long[] beep;

        IMessage(int first, int last, int firstEdge, int mmessages) {
            this.first = first;
            this.last = new BitSet();
            this.last.set(last);
            this.firstEdge = firstEdge;
            // One long per 64 edges, plus one, so an edge index equal to mmessages still fits;
            // e.g. 64 bonds give 2 words.
            beep = new long[(mmessages / 64 + 1)];
            // The label starts holding only the edge the path begins with.
            SSSR.set(firstEdge, beep);
        }

        final int getFirst() {
            return first;
        }


        final BitSet getLast() {
            return last;
        }

        final void mergeLast(BitSet last) {
            this.last.or(last);
        }

        final int getFirstEdge() {
            return firstEdge;
        }

        final boolean hasPassedEdge(int i) {
            // Same bit order as get/set: edge i is word i/64, bit 63 - i%64 from the low end, so
            // edge 0 is the top bit of word 0.
            return (beep[i / 64] & 1L << 63 - i % 64) != 0L;
        }

        final long[] getLabel() {
            return beep;
        }

        final void setLabel(long[] label) {
            // Copies only the shorter length, so a longer source label is cut off here;
            // set(IMessage) grows beep first to avoid that.
            int j = beep.length < label.length ? beep.length : label.length;
            System.arraycopy(label, 0, beep, 0, j);
        }

        final void setLast(int last) {
            this.last.set(last);
        }

        final void clear() {
            last.clear();
        }

        final void setMessage(int b) {
            SSSR.set(b, beep);
        }

        final void set(IMessage m) {
            first = m.getFirst();
            last.or(m.getLast());
            firstEdge = m.getFirstEdge();
            long[] label = m.getLabel();
            // The pooled message may have been sized for a smaller bond count; grow before copying
            // so no edge bits are lost.
            if (label.length > beep.length)
                beep = new long[label.length];
            setLabel(label);
        }

        final void set(int first, int last, int firstEdge, int mmessages) {
            this.first = first;
            this.last.clear();
            this.last.set(last);
            this.firstEdge = firstEdge;
            // Reuses the label array when it is already big enough and only clears it, which
            // avoids allocating per recycled message.
            if ((mmessages / 64 + 1) > beep.length) {
                beep = new long[(mmessages / 64 + 1)];
            } else {
                // The recycled label must be emptied, or edges from its old path would carry into
                // the new one.
                SSSR.clear(beep);
            }
            SSSR.set(firstEdge, beep);
        }
    }

    /**
     * This class represents the nodes of the ring-search algorithm.
     */
    final class INode {
        private IMessage[] receiveB;
        private int recsize = 0;
        private IMessage[] sendB;
        private int sendsize = 0;

        INode() {
            receiveB = new IMessage[4];
        }

        INode(int size) {
            receiveB = new IMessage[size];
        }

        final void add(IMessage p) {
            // receiveB is set in both constructors, so this branch is only a guard; sendB does
            // start null and uses the same pattern.
            if (receiveB == null) {
                receiveB = new IMessage[4];
            } else if (recsize >= receiveB.length) {
                // Doubles the capacity; recsize is at least the initial length here, so the new
                // size is never zero unless built with INode(0).
                IMessage[] help = new IMessage[recsize * 2];
                System.arraycopy(receiveB, 0, help, 0, recsize);
                receiveB = help;
            }
            receiveB[recsize++] = p;
        }

        final void addToSend(IMessage p) {
            if (sendB == null) {
                sendB = new IMessage[4];
            } else if (sendsize >= sendB.length) {
                IMessage[] help = new IMessage[sendsize * 2];
                System.arraycopy(sendB, 0, help, 0, sendsize);
                sendB = help;
            }
            sendB[sendsize++] = p;
        }

        final int getReceivedSize() {
            return recsize;
        }

        final IMessage[] getReceived() {
            return receiveB;
        }

        final int getSendSize() {
            return sendsize;
        }

        final IMessage[] getSend() {
            return sendB;
        }

        /**
         * Nulls the slots so pooled messages are not referenced twice, and keeps the array for
         * reuse.
         */
        final void emptySendBuffer() {
            for (int i = 0; i < sendsize; i++) {
                sendB[i] = null;
            }
            sendsize = 0;
        }

        final void emptyReceivedBuffer() {
            for (int i = 0; i < recsize; i++) {
                receiveB[i] = null;
            }
            recsize = 0;
        }
    }

    private long grinvCC = 0;
    
    protected Smolecule m;
    INode[] nodes;
    int mmessages;
    IMessage[] unused;
    int unusedLength = 0;
    long[][] rings;
    long[] ringBonds;
    int[] ringBondsInt;
    int[][] ringBondIndexes;
    int ringsLength = 0;
    int sSSRLength = 0;
    long[][] up;
    int nofup = 0;
    int[][] ringIdx;

    boolean ringIndexCalculated = false;
    boolean ringBondSetCalculated = false;

    boolean startRingSearchFinishedCSSR = false;
    boolean startRingSearchFinishedSSSR = false;

    IMessage[][] M;
    int[][] N;

        public SSSR() {
        }

        public SSSR(Smolecule mol) {
            this();
            m = mol;
        }

    /**
     * Sets the graph of this class.
     * Resets the internal state to avoid complications with older graphs.
     * @param mol the molecule from which the SSSR has to be generated
     */
    public final void setGraph(Smolecule mol) {
        ringIndexCalculated = false;
        ringBondSetCalculated = false;
        startRingSearchFinishedCSSR = false;
        startRingSearchFinishedSSSR = false;
        rings = null;
        ringsLength = 0;
        m = mol;
    }

    /**
     * Returns the array of integer arrays, which represent the rings.<br><p>
     * The top level array contains the rings.
     * The second level arrays are arrays of indexes (the same as the vertex indexes of the original graph), where
     * the indexes <b>i</b> and <b>i+1 (mod rings[i].length)</b> for every <b>i</b><br>
     * are connected ending with the connection between the <b>0th</b> and <b>the rings[i].length - 1th</b> vertexes.</p><p>
     * An example for a benzene ring in the original graph, with the indexes 0, 1, 2, 3, 4, 5:</p><p>
     * Ring[0]={0, 1, 2, 3, 4, 5}; such that 0-1, 1-2, 2-3, 3-4, 4-5 and 0-5 are connected consecutively and that there are no other connections
     * between the vertexes in the graph.</p>
     * @return The rings as an array of arrays of vertex indexes
     */
    public final int[][] getRings() {
        // ringIdx may still hold null rows; fillRingIdx walks each bond label and fills them on
        // first call.
        if (!ringIndexCalculated)
            fillRingIdx(ringIdx, rings);
        return ringIdx;
    }

    /**
     * Returns the number of smallest (nonfused) rings.
     * @return The number of rings
     */
    public final int getRingsize() {
        return ringsLength;
    }

    /**
     * Returns the number of smallest (nonfused) rings.<br>
     * i.e. rings.length.
     * @return The number of rings
     */
    public final int getRingCount() {
        return ringsLength;
    }

    /**
     * Returns the indexes of bonds belonging to one of the smallest (nonfused) ring.<br>
     *         no double bond indexes
     * @return the array of arrays of bond indexes belonging to one of the smallest (nonfused) ring.<br>
     *         no double bond indexes
     */
    public final int[][] getBondIndexes() {
        // After the simple-chain case rings holds no labels, so they are rebuilt from ringIdx
        // before indexes are read.
        if (!ringBondSetCalculated)
            generateBondSet();
        setBondIndexes();

        return ringBondIndexes;

    }

    /**
     * Returns bit vector specifying the bonds belonging to one of the smallest (nonfused) rings.
     * <br>
     * Bond index i belongs to the bit at position i counted from the most significant bit
     * of the first long element.<br>
     *     no double bond indexes
     * @return a vector of bits specifying the bonds belonging to one of the smallest (nonfused) rings.<br>
     *         no double bond indexes
     */
    public final long[] getBondSet() {
        // generateBondSet returns at once when the labels already exist, so this is cheap after
        // the normal search.
        generateBondSet();
        setBondSet();
        return ringBonds;
    }

    /**
     * Returns integer bit vector specifying the bonds belonging to one of the smallest (nonfused) rings.
     * @return integer bit vector specifying the bonds belonging to one of the smallest (nonfused) rings.
     */
    public final int[] getBondSetInt() {
        generateBondSet();
        setBondSetInt();
        return ringBondsInt;
    }

    /**
     * Initializes the network, returns the maximum degree number of the vertexes or 2 if the graph
     * is a simple chain or cycle.
     * @param degree an array in which the degree properties of the vertexes are stored after deleting all vertexes of degree 1 from the graph.
     * @return the maximum degree number of the vertexes stored in degree
     * @return 2 if the graph is a simple chain or cycle
     */
    public final int networkInit(int[] degree) {
        int s = m.getAtomCount();
        // Pruning happens first so every later step only sees atoms still on a cycle, with degree
        // 0 marking removed atoms.
        int result = cutBranch(degree);
        // Max degree 2 after pruning means the ring atoms form disjoint simple cycles, handled
        // without message passing.
        if (result == 2)
            return result;
        nofup = 0;
        // Arrays are kept between calls and only grown, so sizes can exceed the current molecule;
        // loops rely on counts, not lengths.
        if (rings == null || sSSRLength > rings.length)
            rings = new long[sSSRLength][];

        if (up == null || sSSRLength > up.length)
            up = new long[sSSRLength][];

        if (N == null || mmessages > N.length) {
            N = new int[mmessages][2];
            M = new IMessage[mmessages][2];
        }

        if (nodes == null || s > nodes.length)
            nodes = new INode[s];

        for (int i = 0; i < s; i++) {
            // Only atoms left after pruning get a node; send skips neighbours whose node is null.
            if (degree[i] > 0) {
                int nbCount = m.getNeighborCount(i);
                if (nodes[i] == null)
                    nodes[i] = new INode(nbCount);

                for (int j = 0; j < nbCount; j++) {
                    int neighb = m.getNeighbor(i, j);
                    // One starting message per bond to a pruned-in neighbour; the path is seeded
                    // with that bond and the neighbour as its origin.
                    if (degree[neighb] > 0) {
                        IMessage temp = getNewPmessage(null, neighb, m.getBondIndex(i, neighb));
                        nodes[i].addToSend(temp);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts the ring search.
     * Side effects: sets received and send buffers to be empty (does not set them to null).
     * @param cssr if it is true then the alternative ring set will be found; if it is false, then
     *             the SSSR set will be found.
     */
    public final void startRingSearch(boolean cssr) {
        if (cssr && startRingSearchFinishedCSSR)
            return;
        if (!cssr && startRingSearchFinishedSSSR)
            return;
        if (logger.isLoggable(Level.FINE))
            logger.fine("Start ring search cssr " + cssr);

        ringIndexCalculated = false;
        ringBondSetCalculated = false;

        int s = m.getAtomCount();
        mmessages = m.getBondCount();

        // The rounds are capped at half of the smaller of atom and bond counts, plus one, since
        // rings are built from two paths growing from each end.
        int iterate = (s < mmessages ? s : mmessages) / 2 + 1;
        int fragCount = m.gearch().fragCount(0);

        // Cycle rank: bonds minus atoms plus fragments; e.g. naphthalene has 11 - 10 + 1 = 2
        // rings.
        sSSRLength = mmessages - s + fragCount;

        // Negative cannot be a ring count, so it is clamped to zero and no search is made.
        sSSRLength = sSSRLength > 0 ? sSSRLength : 0;

        boolean popmsgexit = false;
        ringsLength = 0;
        int counter = 1;

        if (sSSRLength > 0) {
            int[] degree = new int[s];

            int result = networkInit(degree);
            if (result == 2) {
                ringIdx = new int[sSSRLength][];
                fillRingIdxFromAtoms(ringIdx, degree, m, sSSRLength);
                // In the simple case there is exactly one ring per independent cycle, so the count
                // is known without search.
                ringsLength = sSSRLength;
                ringIndexCalculated = true;
                startRingSearchFinishedCSSR = true;
                startRingSearchFinishedSSSR = true;

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Simple case, number of rings: " + ringsLength);
                }

            } else {
                // Each round moves every message one edge further, then joins paths meeting at a
                // shared first edge, then paths from the same origin.
                while ((ringsLength < sSSRLength) && (counter < iterate)) {
                    for (int i = 0; i < s; i++)
                        send(i);
                            
                    // Once popmsgexit is true, the remaining nodes are not processed and the while
                    // loop ends because all rings are found.
                    for (int i = 0; i < s && !popmsgexit; i++)
                        popmsgexit = receiveMerge(i);
                            
                    for (int i = 0; i < s && !popmsgexit; i++)
                        popmsgexit = receiveNodeColl(i);

                    counter++;
                }
                ringBondSetCalculated = true;

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Original case, number of rings: " + ringsLength);
                }
            }
            // Returns every message still in buffers to the pool so the next search starts with
            // empty nodes.
            freeup();

            if (!ringIndexCalculated) {
                // CSSR adds combined rings on top of the SSSR, so it needs at least two rings to
                // combine.
                if (cssr && ringsLength > 1)
                    generateCSSRfromSSSR();

                // Rows stay null here; getRings fills them from the bond labels on demand.
                ringIdx = new int[ringsLength][];
            }
        }

        // The flag of the mode run is set and the other one cleared; a later call with the other
        // mode runs the search again.
        if (cssr) {
            startRingSearchFinishedCSSR = true;
            startRingSearchFinishedSSSR = false;
        }else if (!cssr) {
            startRingSearchFinishedSSSR = true;
            startRingSearchFinishedCSSR = false;
        }
    }

    /**
     * Sends the message from p.getfirst() node to all its neighboors, except for the visited nodes by p message.
     * @param i the index of the atom whose send buffer contains the messages to send
     */
    final void send(int i) {
        INode p = nodes[i];
        if (p != null) {
            IMessage[] send = p.getSend();
            int neIndex = m.getNeighborCount(i);
            for (int j = 0; j < neIndex; j++) {
                int neighb = m.getNeighbor(i, j);

                if (nodes[neighb] != null) {
                    for (int i1 = 0; i1 < p.getSendSize(); i1++) {
                            IMessage snd = send[i1];
                            // A path never steps back onto an atom it has marked as visited, so it
                            // cannot reverse over its own edge.
                            if (snd.getLast().get(neighb) == false) {

                                int edge = m.getBondIndex(i, neighb);

                                // The copy gets a fresh label from the pool, then the current atom
                                // is added to its visited set and the new edge to its label.
                                IMessage temp = getNewPmessage(snd, 0, 0);
                                temp.setLast(i);
                                temp.setMessage(edge);
                                nodes[neighb].add(temp);
                            }
                    }
                }
            }
            // After forwarding, the originals in the send buffer are no longer needed and return
            // to the pool.
            for (int i1 = 0; i1 < p.getSendSize(); i1++) {
                addToUnused(p.getSend()[i1]);
            }
            p.emptySendBuffer();
        }
    }

    /**
     * Accepts all messages between the neighboor vertices.
     * If all the rings are found the method returns <tt>true</tt>.
     *
     * @param i the index of the atom whose receive buffer contains the messages to accept
     * @return <code>true</code>, if all the rings are found
     */
    final boolean receiveMerge(int i) {
        INode p = nodes[i];
        boolean result = false;
        if (p != null) {
            IMessage[] returnp = p.getReceived();
            int recsize = p.getReceivedSize();
            for (int i1 = 0; i1 < (recsize); i1++) {
                    IMessage rec = returnp[i1];
                    int e = rec.getFirstEdge();
                    // Slot 0 holds the path starting at atom1 of its first edge, slot 1 the other
                    // end, so both ends of one edge can meet.
                    int k = m.getAtom1(e) == rec.getFirst() ? 0 : 1;
                    if (M[e][k] == null) {
                        M[e][k] = rec;
                        N[e][k] = i1;
                    } else {
                        // A second path with the same first edge and origin is merged into the
                        // kept one by its visited set only; the duplicate is pooled.
                        M[e][k].mergeLast(rec.getLast());

                        addToUnused(rec);
                        returnp[i1] = null;
                    }
            }

            /**
             * join the messages started from the two ends of the same edge
             */
            for (int i1 = 0; i1 < recsize; i1++) {
                    IMessage rec = returnp[i1];
                    if (rec != null) {
                        int e = rec.getFirstEdge();
                        if ((M[e][0] != null) && (M[e][1] != null)) {
                            // Two paths from both ends of the same edge reaching this node form an
                            // odd-length ring candidate.
                            if (join(M[e][0], M[e][1])) {
                                result = true;
                                break;
                            }
                            addToUnused(M[e][0]);
                            addToUnused(M[e][1]);
                            // N stores the buffer slot of each kept path so both joined paths can
                            // be removed from the buffer.
                            returnp[N[e][0]] = null;
                            returnp[N[e][1]] = null;
                        }
                    }
            }
            // When the search has finished, M is left as is; freeup clears it afterwards.
            if (!result) {
                for (int i1 = 0; i1 < mmessages; i1++) {
                    M[i1][0] = null;
                    M[i1][1] = null;
                }
            }
        }
        return result;
    }

    /**
     * Accepts all messages between the neighboor vertices.
     * @param i the index of the atom whose receive buffer contains the messages to accept
     * @return <code>true</code>, if all the rings are found
     */
    final boolean receiveNodeColl(int i) {
        INode p = nodes[i];
        boolean result = false;
        if (p != null) {
            IMessage[] returnp = p.getReceived();
            int recsize = p.getReceivedSize();
            // Marks messages that were used in a join so they are not forwarded further.
            boolean[] done = new boolean[recsize];
            for (int i1 = 0; i1 < recsize; i1++) {
                    IMessage rec = returnp[i1];
                    if (rec != null) {
                        int firstAtom = rec.getFirst();
                        for (int i2 = i1 + 1; i2 < recsize; i2++) {
                            IMessage old = returnp[i2];
                                if (old != null) {
                                    // Two paths from the same origin meeting here close an
                                    // even-length ring.
                                    if (firstAtom == old.getFirst()) {
                                        if (join(rec, old)) {
                                            return true;
                                        }
                                        done[i1] = true;
                                        done[i2] = true;
                                    }
                                }
                        }
                    }
            }
            // Unused messages move to the send buffer for the next round; joined or null ones go
            // to the pool, and null is ignored there.
            for (int i1 = 0; i1 < recsize; i1++) {
                    IMessage rec = returnp[i1];
                    if (rec != null && !done[i1])
                        p.addToSend(rec);
                    else
                        addToUnused(rec);
            }
            p.emptyReceivedBuffer();
        }
        return result;
    }

    /**
     * Forms a ring (cycle) from a pair of single paths.
     *
     * @param old the first valid paths
     * @param p the second valid paths
     * @return <code>true</code>, if the cycle collection is completed,
     *         else returns <code>false</code>
     */
    final boolean join(IMessage old, IMessage p) {

        // Every path label is at least this long, so or and xor over t and c read no index past
        // their operand.
        long[] t = new long[mmessages / 64 + 1];
        long[] c = new long[mmessages / 64 + 1];
        /**
         * label c with messages p and old
         */
        or(c, old.getLabel());
        or(c, p.getLabel());
        /**
         * t = (old.label OR p.label) XOR old.label XOR p.label,
         * i.e. the edges shared by both paths
         */
        or(t, c);
        // OR then XOR both gives the edges present in both paths; any shared edge except the
        // starting ones means the paths overlap.
        xor(t, old.getLabel());
        xor(t, p.getLabel());

        int byteindex = old.getFirstEdge();
        // The first edges are removed because paths from the same edge or origin may legally both
        // hold them.
        clear(byteindex, t);
        byteindex = p.getFirstEdge();
        clear(byteindex, t);

        // Shared edges mean the union is not a simple cycle, so the candidate is dropped.
        if (!isZero(t))
            return false;
        /**
         * t is empty -> the ring is complete, try to add its label to the rings
         */
        return addToRing(c, t);
    }

    /**
     * If it was not found earlier
     * then puts it into upperechelon format to the upEchel array
     * (for ring dependency determination).
     *
     * @param ringcand the bit label of the candidate for an elementary ring set
     * @param work some space for operations
     * @return <code>true</code> if the SSSR is found,
     *         i.e. the size of the ring set is what is expected.
     */
    final boolean addToRing(long[] ringcand, long[] work) {
        // A complete SSSR counts as containing everything, so no more rings are added once the
        // count is reached.
        if (!contains(ringcand, false)) {
            // gaussElim changes its argument, so it works on a copy and the original label is what
            // gets stored.
            System.arraycopy(ringcand, 0, work, 0, ringcand.length);

            if (gaussElim(work)) {
                /**
                 * if a new element needed in ringset
                 * no duplicate while building a ring
                 */
                rings[ringsLength++] = ringcand;
                    /**
                     * ring found early?
                     */
                if (ringsLength == sSSRLength)
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks the ring's independence from the current rings using Gauss elimination.
     *
     * @param candidate the candidate for a new ring
     * @return <code>true</code> if the candidate is independent from the ones found so far
     */
    final boolean gaussElim(long[] candidate) {
        /**
         * upperechelon candidate
         */
        if (nofup == 0) {
            /**
    	     * make upperechelon ring
             */
            up[nofup++] = candidate;
    	    return true;
        }
        int jthset;
        // Rows of up stay sorted by first set bit; each row has a distinct leading bit, which
        // keeps the test a single pass.
        int fst = getFirstSetBitPosition(candidate);
        int ithset = -1;
        for (int j = 0; j < nofup; j++) {
            long[] row = up[j];
            jthset = getFirstSetBitPosition(row);
            // ithset never changes from -1, so this inserts the candidate before the first row
            // whose leading bit is later.
            if (ithset < fst && fst < jthset) {
                /**
                 * insert the candidate before the j-th row
                 */
                System.arraycopy(up, j, up, j + 1, nofup - j);
                up[j] =  candidate;
                /**
                 * upper diagonal ring created
                 */
                nofup++;
                return true;
            }
            // XOR with the row of the same leading bit removes that bit, moving the candidate's
            // leading bit further on.
            if (fst == jthset) {
                /**
                 * use the ONE already in the uppot diagonal to
                 * zero out the one in the candidate
                 */
                int ll = candidate.length;
                for (int z = 0; z < ll; z++) {
                    candidate[z] = candidate[z] ^ row[z];
                }
                /**
                 * new first set bit
                 */
                fst = getFirstSetBitPosition(candidate);
            }
        }
        // A zero remainder means the candidate is a sum of rings already found, so it is dependent
        // and rejected.
        if (!isZero(candidate)) {
            /**
             * new ring in upperechelon form is independent
             */
            up[nofup++] = candidate;
            return true;
        }
        return false;
    }
    /**
     * Checks whether the set contains a cycle with the given label.
     * @param cycle the bit label of the cycle
     * @param cssr if it is false, a complete SSSR is treated as containing any cycle
     * @return true, if the set of rings contains a cycle with the given label
     */
    final boolean contains(long[] cycle, boolean cssr) {
        if (ringsLength == 0)
            return false;
        // In SSSR mode a full set answers true so addToRing stops adding.
        if (!cssr && ringsLength == sSSRLength)
            return true;
        int dist = cycle.length;
        // Newer rings are checked first; cycle.length words are compared, so rings[i] must be at
        // least that long.
        for (int i = ringsLength - 1; i >= 0; i--) {
            boolean ok = true;
            long[] ring = rings[i];

            for (int j = 0; j < dist && ok; j++) {
                if ((cycle[j] ^ ring[j]) != 0  ) {
                    ok = false;
                }
            }
            if (ok)
                return true;
        }
        return false;
    }

    /**
     * This method puts a connection to the store of elements.
     * @param p the element to put in
     */
    final void addToUnused(IMessage p) {
        if (p != null) {
            p.clear();
            if (unused == null)
                unused = new IMessage[4];
            else if (unusedLength >= (unused.length)) {
                IMessage[] help = new IMessage[(unused.length) * 2];
                System.arraycopy(unused, 0, help, 0, unused.length);
                unused = help;
            }
            unused[unusedLength++] = p;
        }
    }


    /**
     * This method extracts the last element of the unused array.
     * @param older the Iobject to set the <code>IMessages</code> label to, for the purpose of hidden edge detection
     * @param desc the value to set the <code>IMessages</code>'s first and last atom to
     * @param b the <code>IMessages</code>'s initial edge
     * @return a new <code>IMessages</code> set up with the given values from the uniused array or from new if unused is empty
     */
    final IMessage getNewPmessage(IMessage older, int desc, int b) {

        IMessage temp;
        if (unusedLength > 0) {
            // Messages are reused last in, first out; the slot is cleared so the pool holds each
            // message once.
            temp = unused[--unusedLength];
            unused[unusedLength] = null;
            temp.set(desc, desc, b, mmessages);
            // Setting from older copies the path's origin, first edge and label and ORs in its
            // visited atoms, so desc and b matter only for new paths.
            if (older != null)
                temp.set(older);
        } else {
            temp = new IMessage(desc, desc, b, mmessages);
            if (older != null)
                temp.set(older);
        }
        return temp;
    }

    /**
     * This method moves all messages of the send and receive buffers to the unused array
     * and clears the work arrays.
     */
    final void freeup() {
        for (int i = 0; (nodes != null) && (i < nodes.length); i++) {
            INode p = nodes[i];
            if (p != null) {
                IMessage[] returnp = p.getSend();
                for (int i1 = 0; i1 < p.getSendSize(); i1++) {
                    addToUnused(returnp[i1]);
                }
                p.emptySendBuffer();
                returnp = p.getReceived();
                for (int i1 = 0; i1 < p.getReceivedSize(); i1++) {
                    addToUnused(returnp[i1]);
                }
                p.emptyReceivedBuffer();
            }
        }

        for (int i = 0; (M != null) && (i < M.length); i++) {
            M[i][0] = null;
            M[i][1] = null;
        }

        for (int i = 0; i < nofup; i++)
            up[i] = null;
    }

    /**
     * Computes the vertex degrees after repeatedly deleting the vertexes of degree 1
     * and returns the maximum degree.
     */
    final int cutBranch(int[] degree) {
        int s = m.getAtomCount();
        for (int i1 = 0; i1 < s; i1++)
            degree[i1] = m.getNeighborCount(i1);

/** deleting the non-ring branches : */
        boolean cont;
        int max = 0;
            do {
                cont = false;
                // max is recomputed each pass so it reflects degrees after pruning.
                max = 0;
                for (int i1 = 0; i1 < s; ++i1) {
                        if (max < degree[i1])
                            max = degree[i1];
                        // Removing a degree-1 atom may drop neighbours to 1; decreaseNeighbor
                        // follows those recursively, and the loop repeats until none are left.
                        if (degree[i1] == 1) {
                            decreaseNeighbor(i1, m, degree);
                            cont = true;
                        }
                }
        } while (cont);

    return max;
    }
    static final void decreaseNeighbor(int i, Smolecule m, int[] degree) {
        degree[i] = 0;
        int nbCount = m.getNeighborCount(i);
        for (int j = 0; j < nbCount; ++j) {
/** the neighbor atom label: */
                int neb = m.getNeighbor(i, j);
                        // A self-loop neighbour would drive its own degree down twice, so it is
                        // skipped.
                        if (neb != i) {
                                // Only the step to exactly 1 recurses, so each atom is pruned once
                                // and an atom that drops to 0 is not revisited.
                                if (--degree[neb] == 1) {
                                        decreaseNeighbor(neb, m, degree);
                                }
                        }
        }
    }

    /**
     * The method used to generate a CSSR from a SSSR if the CSSR cannot be generated
     * directly.
     */
    final void generateCSSRfromSSSR() {
        if (ringsLength < 2)
            return;

/*CONSTRUCT AN OPERATIONAL GRAPH FOR THE VIRTUAL RINGS*/
        WSmolecule vRingG = generateRingGraph(rings, ringsLength, mmessages);

        /* keep only the connections of rings sharing more than one edge */
        for (int lk = vRingG.getBondCount()-1; lk >= 0; lk--)
            if (vRingG.getBondType(lk) < 3)
                vRingG.removeBond(lk);
        // Atoms are removed from the end so lower indexes stay valid while looping.
        for (int i = vRingG.getAtomCount() - 1; i >=0; i--)
            if (vRingG.getNeighborCount(i) == 0)
                vRingG.removeAtom(i);

        // No rings share more than one edge, so nothing new can be built.
        if (vRingG.getAtomCount()==0) return;

        Smolecule[] src = vRingG.gearch().findFrags(1, new StaticMolecule(), 256);
        for (int vgIdx = 0; vgIdx < src.length; vgIdx++) {
                Smolecule maxClique = src[vgIdx];
                int csmipos[] = new int[maxClique.getAtomCount()];
                // The atom map keeps the original ring index of each graph vertex inside the
                // fragment.
                for (int i = 0; i < csmipos.length; csmipos[i] = maxClique.getAtomMap(i++));
                generateNewRing(csmipos);
        }
    }

    /**
     * Builds a graph whose vertices are the given rings; two rings are connected
     * by a bond of type 2 if they share one edge and of type 3 if they share more.
     * @return the ring graph with vertex to ring index mappings
     */
    static final WSmolecule generateRingGraph(long[][] rs, int vCount, int edgeCount) {
        // Vertices are rings, and the atom map stores each ring's index for use after fragments
        // are extracted.
        StaticMolecule cyclgr = new StaticMolecule(vCount, vCount, 257);
        for (int i = 0; i < vCount; i++) {
            cyclgr.addAtom(6);
            cyclgr.setAtomMap(i, i);
        }

        long[] label = new long[(edgeCount / 64 + 1)];
        long[] icp;
        for (int i = 0; i < vCount; i++) {
            icp = rs[i];
            for (int j = i + 1; j < vCount; j++) {
                clear(label);
                or(label, icp);
                // The AND of two labels is their common edges; e.g. two fused six rings share one
                // bond and get type 2.
                and(label, rs[j]);
    /** cardinality calculation:*/
                switch(cardinality(label)) {
                    case 0  :
                        break;
                    case 1  : cyclgr.addBond(i, j, 2);
                        break;
                    default : cyclgr.addBond(i, j, 3);
                }
            }
        }
        return cyclgr;
    }

    /**
     * Adds the sum (XOR) of the given rings as a new ring if it is a single cycle
     * shorter than CAGELIMIT and not longer than the last ring taken. Only for CSSR generation.
     *
     * @param ringsList the indexes of the rings to combine
     */
    final void generateNewRing(int[] ringsList) {
/** the newly found ring: */
        long[] set = new long[mmessages / 64 + 1];
        or(set, rings[ringsList[0]]);
        int d = ringsList.length;
/** algebraic sum of the rings taken: */
        for (int i = 1; i < d; xor(set, rings[ringsList[i++]]));

/** length of the new ring: */
        int length = cardinality(set);
/** length of the last ring taken: */
        int maxLength =  cardinality(rings[ringsList[d - 1]]);

        // The combined ring must be smaller than CAGELIMIT and not longer than the last ring in
        // the list; e.g. length 10 with last ring 6 is skipped.
        if (length < CAGELIMIT && length <= maxLength) {
            long[] mask = new long[mmessages / 64 + 1];
            or(mask, set);
            /**
             * position of the first set edge (within the cycle)
             */
            int lk;
            // getFirstSetBitPosition is 1-based, so the minus 1 turns it into the bond index of
            // the first edge in the sum.
            int vi = m.getAtom1((lk = getFirstSetBitPosition(set)) - 1);
            // Walks the edges of the sum from atom to atom, removing each edge from the mask; a
            // dead end returns without adding the ring.
            do {
                int nb = 0;
                boolean edlooks = false;
                int neighbor = 0;
                do {
                    neighbor = m.getNeighbor(vi, nb++);
                    lk = m.getBondIndex(vi, neighbor);
                    if (get(lk, mask)) {
                        edlooks = true;
                        clear(lk, mask);
                        break;
                    }
                    /* the walk cannot go on: the sum is not a single cycle */
                    if (nb == m.getNeighborCount(vi))
                        return;
                } while (!edlooks && nb != m.getNeighborCount(vi));
                vi = neighbor;
            } while (!isZero(mask));
            // rings was sized for the SSSR; it grows by one slot each time a CSSR ring is added
            // past its length.
            if (ringsLength == rings.length) {
                long[][] tritius = new long[rings.length + 1][];
                System.arraycopy(rings, 0, tritius, 0, (tritius.length - 1));
                rings = tritius;
            }
            rings[ringsLength++] = set;
        }
    }

/**** BIT OPERATIONS ******/
    /**
     * Returns a counter that shows how many bits are set to 1 in the <code>label</code> elements.
     * @param label the array in which the bits to count are set
     * @return the number of bits set to 1 in the <code>label</code> array
     */
    private static int cardinality(long [] label) {
        int clength = 0;
        for (int q  = 0, h = label.length; q < h; q++)
                clength += cardinality(label[q]);
        return clength;
    }
    private static int cardinality(long li) {
        // Classic SWAR population count: pairs, then nibbles, then bytes, summed by shifts; the
        // low byte holds up to 64.
        li -= ((li >>> 1) & 0x5555555555555555L);
        li = (li & 0x3333333333333333L) + ((li >>> 2) & 0x3333333333333333L);
        li = (li + (li >>> 4)) & 0x0f0f0f0f0f0f0f0fL;
        li += li >>> 8;
        li += li >>> 16;
        li += li >>> 32;
        return (int) li & 0xff;
    }

    /**
     * Fills <code>rarray</code> with the vertex indexes of the rings described by the given bond labels.
     * @param rarray the array to fill
     * @param rings the bond labels of the rings
     */
    final void fillRingIdx(int[][] rarray, long[][] rings) {
        if (ringIndexCalculated)
            return;

        if (sSSRLength <= 0) {
            ringIdx = new int[0][0];
            ringIndexCalculated = true;
            return;
        }

/* working array for the vertex indexes of the current ring */
        int[] repl = new int[m.getAtomCount()];

        // Same label length as in the search, so the copy matches rings built there.
        int izpat = mmessages / 64 + 1;

/* a copy of the calculated ring label passed to this method
 * usually does not have set more than mmessages bits so
 * it is enough to create arr with this size
 */
        long[] codefr = new long[izpat];

        for (int p = 0; p < ringsLength; ++p) {
            System.arraycopy(rings[p], 0, codefr, 0, izpat);
            int limit = 0;

/** first t := first set bit position - 1: */
            int t  = getFirstSetBitPosition(codefr) - 1;
            // A position past mmessages means the label had no edge bit below the bond count, e.g.
            // an empty label returns izpat*64.
            if (t>mmessages) System.err.println("ERROR first set bit " + t);

/** y is the vertex index with t bond index:*/
            int y = m.getAtom1(t);
/** arrfill is the number of the vertices constituting the actual ring*/
            for (int arrfill = 0; true; ) {
                boolean edlooks = false;
                int neighbor = 0;
                int nb = 0;
        	while (true) {
        		int v = nb;
        		nb++;
                    neighbor = m.getNeighbor(y, v);
                    int edlog = m.getBondIndex(y, neighbor);
        		if (get(edlog, codefr)) {
        		    edlooks = true;
        		    repl[arrfill++] = neighbor;
        		    clear(edlog,codefr);
        		    break;
        		}

        		// No labelled edge at this atom means the walk cannot go on; the ring collected so
        		// far is stored as is.
        		if (edlooks == false && nb == m.getNeighborCount(y))
        			limit = 1;
        		if (nb >= m.getNeighborCount(y)) break;
        	    }
                y = neighbor;

                // The walk ends once every edge has been used, giving the ring's atoms in order
                // around the cycle.
                if (isZero(codefr) || limit == 1 ) {
        	    int[] chm = new int[arrfill];
        	    System.arraycopy(repl, 0, chm, 0, chm.length);
        	    rarray[p] = chm;
        	    break;
                }
            }
        }

        ringIndexCalculated = true;
    }

    /**
     * Fills <code>rarray</code> with the vertex indexes of the rings,
     * walking along the vertexes having positive values in <code>atoms</code>.
     */
    final static void fillRingIdxFromAtoms(int[][] rarray, int[] atoms, Smolecule m, int sSSRLength) {
        int length = atoms.length;
        int[] crs;
        crs = new int[length];
        int fillrcount = 0;
        for (int rcount = 0; rcount < sSSRLength; ++rcount) {
            boolean edlooks;
            int a = -1;
            // Finds the first atom still on an unvisited cycle; after pruning, the remaining atoms
            // form simple cycles only.
            for (int ii = 0; ii < length && a < 0; a = atoms[ii] > 0 ? ii : -1, ++ii);
            int cfill =0;
            atoms[a] = 0;

            crs[cfill++] = a;
        	while (true) {
        	    edlooks = false;
        	    int t;
    		    int nCount = m.getNeighborCount(a);
        	    for (int v = 0; v < nCount; v++) {
        		// Following any unvisited neighbour with positive degree walks round one cycle,
        		// since each atom has two cycle neighbours.
        		if (atoms[t = m.getNeighbor(a, v)] > 0) {
        		    a = t;
        		    edlooks = true;
        		    break;
        		}
        	    }

    	        if (edlooks) {
        	        crs[cfill++] = a;
                    atoms[a] = 0;
                }

                // No unvisited neighbour left means the cycle is closed and its atoms are stored
                // in walk order.
                if (!edlooks) {
    	            int[] chm = new int[cfill];
        			System.arraycopy(crs, 0, chm, 0, chm.length);
        			rarray[fillrcount++] = chm;
                    break;
                }
            }
        }
	}

    /**
     * Sets <code>ringBonds</code> to the union of the bond labels of the rings.
     */
    final void setBondSet() {
        // The union of all ring labels; bond i is bit 63 - i%64 of word i/64.
        ringBonds = new long[m.getBondCount() / 64 + 1];

        int ns = ringBonds.length;
        for (int i = 0; i < ringsLength; ++i) {
    	    for (int j = 0; j < ns; ++j)
                ringBonds[j] = ringBonds[j] | rings[i][j];
        }
    }

    final void setBondSetInt() {
	ringBondsInt = new int[(m.getBondCount() / 32 + 1)];

	int ns = ringBondsInt.length;
	for (int i = 0; i < ringsLength; ++i) {
	    for (int j = 0; j < ns; ++j)

	        ringBondsInt[j] = j % 2 == 0?(int) (rings[i][j/2]>>32)|ringBondsInt[j]: (int) rings[i][j/2] | ringBondsInt[j];
         }
    }
    /**
     * Collects the bond indexes of each ring into <code>ringBondIndexes</code>.
     */
    final void setBondIndexes() {
        ringBondIndexes = new int[ringsLength][];
        int bondsize = m.getBondCount();
        int[] rb = new int[bondsize];



        for (int i = 0; i < ringsLength; ++i) {
                int k = 0;
                for (int j = 0; j < bondsize; ++j) {
                    if (get(j, rings[i])) {
                        rb[k++] = j;
                    }
                }
                ringBondIndexes[i] = new int[k];

                System.arraycopy(rb, 0, ringBondIndexes[i], 0, k);
        }
    }

    final void generateBondSet() {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Generate bond set " + !ringBondSetCalculated);
        if (ringBondSetCalculated)
            return;
        // Builds bond labels from the atom rings, used after the simple-chain case, where no
        // labels are made.
        rings = new long[sSSRLength][];
        for (int h = 0; h < sSSRLength; ++h) {
            long[] codefr = new long[mmessages / 64 + 1];
            int[] eset = ringIdx[h];

            int eslen = eset.length;
            for(int i = 0;i < eslen; i++){
                int s = i + 1;
                int a = eset[i];
                // The modulo closes the ring by joining the last atom to the first.
                int b = eset[s % eslen];
                int bi = m.getBondIndex(a, b);
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("bond index " + bi);
                set(bi, codefr);
            }

            rings[h] = codefr;
        }
        ringsLength = sSSRLength;
        ringBondSetCalculated = true;
    }


    /**
     * Returns the 1-based position of the first set bit, counted from the most
     * significant bit of the first element.
     * @param bitSet the bit vector
     * @return the position of the first set bit, or <code>bitSet.length * 64</code> if no bit is set
     */
    final static int getFirstSetBitPosition(long[] bitSet) {
        int ll = bitSet.length;
        for (int i = 0; i < ll; i++) {
            long jj = bitSet[i];
            for (int j = 63; j >= 0; j--) {
                long t = jj&(1L << (j));
                // Returns a 1-based position: the top bit of word 0 gives 1, the lowest bit of
                // word 1 gives 128; callers subtract 1 to get a bond index.
                if (t != 0)
                    return 64 - j + i * 64;
            }
        }
        // With no bit set this is length*64, which is larger than any real position, so gaussElim
        // treats an empty row as sorting last.
        return  bitSet.length * 64;
    }

    /**
     * Returns whether is the set of bits is empty, i.e. each bit is 0.
     * @param bitSet an array that represents a bitset
     * @return <code>true</code> if the all bits described by <code>bitSet</code> are zero,
     *         otherwise <code>false</code>
     */
    final static boolean isZero(long[] bitSet) {
        for (long l : bitSet) {
            if (l != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the element given is a set element of the bit vector.
     * @param t the index of the bit to return
     * @param bitSet the vector of bits to be used
     * @return <code>true</code> if the bit given is set, <code>false</code> otherwise.
     */
    final static boolean get(int t, long[] bitSet) {
        // Bit t lives in word t/64, counted from the most significant bit; e.g. t=70 is word 1,
        // mask 1L << 57.
        return (bitSet[t/64]&(1L << (63 - t % 64))) != 0;
    }


    /**
     * Sets the bit with the given index; bit 0 is the most significant bit of the first element.
     * @param lh the index of the bit to set
     * @param h the bit vector
     */
    private static final void set(int lh, long[] h)  {
        h[lh/64] = h[lh/64]|(1L << (63 - lh % 64));
    }


    /**
     * Clears the bit
     * @param lh the number of the bit to clear
     * @param h the bit vector
     */
    static final void clear(int lh, long[] h) {
        h[lh/64] = h[lh/64]&(~(1L << (63 - lh % 64)));
    }



    /**
     * Calculates the and operation on arrays bitset, bitset2.
     * @param bitset the array that receives the value of bitset AND bitset2
     * @param bitset2 the other operand
     */
    final static void and(long[] bitset, long[] bitset2) {
        int l = bitset.length;
        for (int i = 0; i < l; i++) {
            bitset[i] = bitset[i]&bitset2[i];
        }
    }

    /**
     * Calculates the or operation on arrays bitset, bitset2.
     * @param bitset the array that receives the value of bitset OR bitset2
     * @param bitset2 the other operand
     */
    final static void or(long[] bitset, long[] bitset2) {
        int l = bitset.length;
        for (int i = 0; i < l; i++){
            bitset[i] = bitset[i]|bitset2[i];
        }
    }
    /**
     * Calculates the xor operation on arrays bitset, bitset2.
     * @param bitset the array that receives the value of bitset XOR bitset2
     * @param bitset2 the other operand
     */
    final static void xor(long[] bitset, long[] bitset2) {
        int e = bitset.length;
        for (int i = 0; i < e; i++){
            bitset[i] = bitset[i]^bitset2[i];
        }
    }

/*********** END OF BIT OPERATIONS **************/

/***********  LOGICAL INTERFACE **************/

    /**
     * Clears the bitset
     * (i.e. sets all bits are zero).
     * @param bitset an array that represents a bitset
     */
    private static final void clear(long[] bitset) {
        for (int i = 0,e = bitset.length; i < e; bitset[i++] = 0);
    }

/*************************** CALLBACK METHODS **************/

    /**
     * Handles the callback requests identified by <code>key</code>.
     */
    public Object callback(String key, Object val) {
        if (key == null)
            throw new IllegalArgumentException("invalid callback call in SSSR");
        if (key.equals("setGraph")) {
            setGraph( (Smolecule)val );
        } else if (key.equals("getGrinvCC")) {
            // grinvCC is only stored and returned here; no other code in this class reads it.
            return new Long(grinvCC);
        } else if (key.equals("setGrinvCC")) {
            grinvCC = ((Long)val).longValue();
        } else if (key.equals("findSSSR")) {
            // Each request runs the search first; repeated calls in the same mode return at once
            // because of the finished flags.
            startRingSearch(false);
            return getRings();
        } else if (key.equals("findCSSR")) {
            startRingSearch(true);
            return getRings();
        } else if (key.equals("getSSSRBondSetInt")) {
            startRingSearch(false);
            return getBondSetInt();
        } else if (key.equals("getSSSRBondSet")) {
            startRingSearch(false);
            return getBondSet();
        } else if (key.equals("getSSSRBondIndexes")) {
            startRingSearch(false);
            return getBondIndexes();
        }

        return null;
    }

    static final String toString(long[] a, int offset) {
        // A non-negative offset prints only the upper offset bits of each word; a negative one
        // prints all 64.
        int n = (offset < 0) ? 0 : 64 - offset;
    	if (a == null)
                return "";
    	StringBuffer sb = new StringBuffer();

    	for (int i = 0; i < a.length; i++) {
                for (int j = 63; j >= n; j--) {
                    long t = a[i];
                    if ((t&(1L << (j))) != 0)
                        sb.append("1");
                    else
                        sb.append("0");
                }
        }
    	return sb.toString();
    }

    static String toString(long[][] a, int s, int offset) {
        StringBuffer dsv = new StringBuffer();
            for (int i = 0; i < s; i++)
                dsv.append(toString(a[i],offset) + "\n");
        return dsv.toString();
    }
}
