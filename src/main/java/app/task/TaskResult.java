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
    private String  icon    = "";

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

    /** The config's icon name for the item. */
    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    /** A default item is selected: runners take the selected items when no name filter is set. */
    public void setDefault(boolean selected)
    {
        setSuccess(selected);
    }
}
