package app.task.call;

import app.task.BaseResult;

/**
 * Result of a call-quality test. No task of this build produces one; history records still
 * recognise the kind.
 */
public abstract class CallResult extends BaseResult {
}
