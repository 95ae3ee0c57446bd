package valtator.data.uds;

/**
 * Marks a Nexacro data set whose values a report may put into its parameters
 * (HttpParameterDecoder.putParameter).
 */
public interface NexacroDataSetHandler {
}
