// Replacement for the failed outcome of a result: it carries the error.
package outcome

class FailedOutcome(val error: Throwable)
