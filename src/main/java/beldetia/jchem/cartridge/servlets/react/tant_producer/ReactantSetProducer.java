package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.interop.core.reactor.Reactant;

import java.io.IOException;

/**
 * Generates reactant sets from the set of reactant producers.
 */
public class ReactantSetProducer {

	/**
	 * This matching method means that every reactant of every producer is
	 * matched with every other reactants. For example there are three reactants
	 * (r1, r2, r3) comes from producer_1 and two reactants (a, b) comes from
	 * producer_2. Then all the combinations of the reactants:
	 * 
	 * (r1, a), (r1, b), (r2, a), (r2, b), (r3, a), (r3, b)
	 */
	public static final int MATCHING_COMBINATORIAL = 0;
	/**
	 * This matching method matches the first of every producer,
	 * then the second of every producer, etc. Note: the producers
	 * should have equal number of reactants for this method!
	 */
	public static final int MATCHING_SEQUENTIAL = 1;


	/** Matching method, the default is 'combinatorial'*/
	private int matchingMethod = MATCHING_COMBINATORIAL;

	/** The list of the reactant producers to be used by the reaction evaluation */
	private ReactantProducer[] reactantProducers;

	/** The next set of the reactants. */
	private Reactant[] nextSet;

	/**
	 * When true, an IOException from a producer skips that reactant and the read is retried; any
	 * other exception still propagates.
	 */
	private boolean ignoreErrors;

	/**
	 * Is true only when initCurrentSet() was executed
	 */
	public boolean initialized;

	/** If one or more of the producers are SQLReactantProducers */
	protected boolean hasSqlProducer;


	/**
	 * Creates the object.
	 * 
	 * @param matchingMethod sets the reaction matching method.
	 * @param ignoreErrors if set to true, then reactants whose reading
	 * fails with an IOException are skipped.
	 */
	public ReactantSetProducer(int matchingMethod, boolean ignoreErrors) {
		this.matchingMethod = matchingMethod;
		this.ignoreErrors = ignoreErrors;
	}

	/**
	 * Adds a new reactant producer to this set.
	 * 
	 * @param reactantProducer The reactant producer to add.
	 */
	public void addProducer(ReactantProducer reactantProducer) {
		// The producer array is sized once in initCurrentSet(), so producers added after the first
		// nextSet() would never be read.
		if (initialized) {
			throw new IllegalStateException("This "
					+ ReactantSetProducer.class.getName()
					+ "is already initialized, accepts no more producers");
		}
		if (reactantProducers == null) {
			reactantProducers = new ReactantProducer[1];
			reactantProducers[0] = reactantProducer;
		} else { // append
			// Grows the array by one on each add, keeping the order of adding, which fixes each
			// producer's position in the returned sets.
			int len = reactantProducers.length;
			ReactantProducer[] tmp = new ReactantProducer[len + 1];
			System.arraycopy(reactantProducers, 0, tmp, 0, len);
			tmp[len] = reactantProducer;
			reactantProducers = tmp;
		}
		
		if (reactantProducer instanceof SqlReactantProducer) {
			hasSqlProducer = true;
		}
	}
	
	
	public boolean hasSqlProducer() {
		return hasSqlProducer;
	}

	/**
	 * Initializes the current set, with the first reactants.
	 * 
	 * @throws Exception
	 */
	private void initCurrentSet() throws Exception {
		// Throws NullPointerException if no producer was added. A producer that is empty from the
		// start means there is no set at all.
		nextSet = new Reactant[reactantProducers.length];
		for (int i = 0; i < reactantProducers.length; i++) {
			ReactantProducer rtantProducer = reactantProducers[i];
			nextSet[i] = getNextReactant(rtantProducer);
			if (nextSet[i] == null) {
				nextSet = null; // no set available
				break;
			}
		}
		initialized = true;
	}


	/**
	 * Reads the next reactant of the producer rtantProducer.
	 * Considering whether the ignoreErrors is set or not.
	 * 
	 * @param rtantProducer
	 * @return the next reactant, or null if the producer is exhausted.
	 * @throws Exception
	 */
	private Reactant getNextReactant(ReactantProducer rtantProducer)
	throws Exception {
		// Loops only while IOExceptions are being ignored; a producer that keeps throwing on the
		// same reactant would loop forever.
		while (true) {
			Reactant rtant;
			try {
				rtant = rtantProducer.nextReactant();
				return rtant;
			} catch (IOException ioException) {
				if (!ignoreErrors) {
					throw ioException;
				}
			}
		}
	}


	/**
	 * Returns a set of reactants.
	 * It returns a new copy of the set of reactants.
	 * 
	 * @return the next reactant set, or null if there are no more.
	 */
	synchronized public Reactant[] nextSet() throws Exception {
		if (!initialized) {
			initCurrentSet();
		}
		if (nextSet == null) {
			return null;
		}
		// clone set is needed because the rolling calculations
		Reactant[] currentSet = cloneSet(nextSet);
		calcNextSet();
		return currentSet;
	}



	/**
	 * Clones each reactant of the given set.
	 * 
	 * @param set
	 * @return the cloned set
	 */
	private Reactant[] cloneSet(Reactant[] set) {
		Reactant[] clone = new Reactant[set.length];
		for (int i = 0; i < set.length; i++) {
			// Slots are never null here, an empty producer yields no set in initCurrentSet().
			clone[i] = (Reactant)set[i].clone();
		}
		return clone;
	}


	/**
	 * Calculates the next set.
	 * 
	 * @throws Exception
	 */
	private void calcNextSet() throws Exception {
		switch (matchingMethod) {
		case MATCHING_COMBINATORIAL:
			// Combinatorial rolling starts at the last producer, so it varies fastest, like the
			// lowest digit of a counter.
			int currentProducerIdx = reactantProducers.length - 1;
			roll(currentProducerIdx);
			break;
		case MATCHING_SEQUENTIAL:
			roll();
			break;
		default:
			// The exception is created but not thrown, so an unknown method leaves nextSet
			// unchanged and the same set is returned again.
			new IllegalArgumentException("Unkown matching method: " +
					matchingMethod);
		}
	}



	/**
	 * Reads in the next reactant series of the producers (one by one).
	 * An exhausted producer keeps its last reactant; when all producers
	 * are exhausted, no more set is available.
	 */
	private void roll() throws Exception {

		int exhaustedCount = 0;
		for (int i = 0; i < reactantProducers.length; i++) {
			ReactantProducer reactantProducer = reactantProducers[i];
			Reactant rtant = getNextReactant(reactantProducer);
			if (rtant == null) {
				exhaustedCount++;
			} else {
				nextSet[i] = rtant;
			}
		}
		// Sets continue while any producer still yields; in the sequential example of three and
		// two reactants, the third set pairs r3 with b kept from before.
		if (exhaustedCount == reactantProducers.length) {
			nextSet = null; // no more set available
		}
	}



	/**
	 * Calculates the next set of reactants. 
	 * It simulates the rolling mechanism in the recursive way.
	 * The current producer reads in a new reactant. If it is exhausted,
	 * the producers on its left roll on, then the current producer
	 * is restarted, thus a new iteration is started for it.
	 * If the first producer does not return a new value
	 * it means no more rolling (nextSet = null)
	 * 
	 * @param currentProducerIdx
	 * @throws Exception
	 */
	private void roll(int currentProducerIdx) throws Exception {
		ReactantProducer currentProducer =
			reactantProducers[currentProducerIdx];

		// Fast path: this producer still has a reactant, so the positions to its left stay as they
		// are.
		if (setNextReactant(currentProducer, currentProducerIdx)) {
			return;
		}

		// The leftmost producer is exhausted, which means every combination has been produced.
		if (currentProducerIdx == 0) {
			nextSet = null;
			return;
		}

		// Advances the positions to the left first, like a carry; if that ends the iteration, this
		// producer is not restarted.
		roll(currentProducerIdx -1);
		if (nextSet == null) {
			return;
		}

		// Rewinds this producer and reads its first reactant. If it is now empty, the old reactant
		// stays in its slot.
		currentProducer.restart();
		setNextReactant(currentProducer, currentProducerIdx);
	}

	/**
	 * Sets the next reactant of the given producer at the given
	 * position of the next set.
	 * 
	 * @param currentProducer
	 * @param currentProducerIdx
	 * @return false if the producer is exhausted, true otherwise
	 */
	private boolean setNextReactant(
			ReactantProducer currentProducer,
			int currentProducerIdx) throws Exception {
		Reactant nextRtant = getNextReactant(currentProducer);
		if (nextRtant == null) {
			return false;
		}

		nextSet[currentProducerIdx] = nextRtant;
		return true;

	}


	/**
	 * This method should be called by the clients when the reaction
	 * evaluation is finished. It closes the connections of the SQL
	 * producers, etc.
	 */
	synchronized public void cleanup() {
		if (reactantProducers != null) {
			for (int i = 0; i < reactantProducers.length; i++) {
				ReactantProducer rp = reactantProducers[i];
				// An exception from one producer's cleanup stops the loop, so the later producers
				// are not cleaned up.
				rp.cleanup();
			}
			// Cleared so a second call does nothing. nextSet() after this will fail.
			reactantProducers = null;
		}
	}


}
