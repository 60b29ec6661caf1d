package app.task;

import java.io.Serializable;

/**
 * Base for task inputs, defaulting to an empty message and not successful. Serializable, so fields
 * added by subclasses are serialized with it unless marked transient.
 */
public abstract
class TaskResult
        implements Serializable
{
    private String  message = "";
    private boolean success = false;

    public
    String getMessage()
    {
        return message;
    }

    public
    void setMessage(String message)
    {
        this.message = message;
    }

    public
    void setSuccess(boolean success)
    {
        this.success = success;
    }

    public
    boolean isSuccess()
    {
        return success;
    }
}
