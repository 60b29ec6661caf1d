package app.netcheck.report;

public class PairRange
{

    public PairRange()
    {
        flag = Boolean.valueOf(false);
        second = first = Integer.valueOf(0);
    }

    public void setDisabled(Boolean boolean1)
    {
    }

    public void setReserved(Boolean boolean1)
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

    /**
     * Needs exactly two comma-separated integers, e.g. "3,7"; any other count leaves both values
     * unchanged, and a non-number part such as " 7" throws NumberFormatException.
     */
    public void parseRange(String s)
    {
        String s1[] = s.split(",");
        if(s1.length == 2)
        {
            first = Integer.valueOf(s1[0]);
            second = Integer.valueOf(s1[1]);
        }
    }

    public void setFlag(Boolean boolean1)
    {
        flag = boolean1;
    }

    public Integer first;
    public Boolean flag;
    public Integer second;
}
