package com.calvotro.jewel.models;

/**
 * EventBus event: the list of alias holds unReadedNum entries newer than the time its tab was last
 * opened.
 */
public class MessageUnReadNums
{
    private final int unReadedNum;
    private final String alias;

    public MessageUnReadNums(int unReadedNum, String alias)
    {
        this.unReadedNum = unReadedNum;
        this.alias = alias;
    }

    public int getUnReadedNum()
    {
        return unReadedNum;
    }

    public String getAlias()
    {
        return alias;
    }
}
