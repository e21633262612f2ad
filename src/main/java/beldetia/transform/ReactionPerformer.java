package beldetia.transform;

/**
 * The reaction performer of the structure fixers; it is {@link beldetia.reaction.ReactionPerformer}.
 */
public class ReactionPerformer extends beldetia.reaction.ReactionPerformer {
}
