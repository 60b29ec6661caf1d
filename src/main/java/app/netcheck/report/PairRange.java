/*
 * Holds two Integer bounds, initially 0, and a Boolean flag, initially false. parseRange fills the
 * bounds from text such as "3,8".
 */
package app.netcheck.report;

public class PairRange
{

    public PairRange()
    {
        flag = Boolean.valueOf(false);
        second = first = Integer.valueOf(0);
    }

    public void setDisabled(Boolean disabled)
    {
    }

    public void setReserved(Boolean reserved)
    {
    }

    public Integer getFirst()
    {
        return first;
    }

    public Boolean getFlag()
    {
        return flag;
    }

    public Integer getSecond()
    {
        return second;
    }

    public void parseRange(String s)
    {
        String parts[] = s.split(",");
        // Only text that splits into exactly two parts changes the bounds: "3,8" gives 3 and 8,
        // while "3" or "1,2,3" leaves them as they were. Non-numeric parts throw
        // NumberFormatException.
        if(parts.length == 2)
        {
            first = Integer.valueOf(parts[0]);
            second = Integer.valueOf(parts[1]);
        }
    }

    public void setFlag(Boolean flag)
    {
        this.flag = flag;
    }

    public Integer first;
    public Boolean flag;
    public Integer second;
}
