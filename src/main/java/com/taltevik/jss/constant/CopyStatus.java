/*
 * Maps copy states 1, 2 and 3 to constants with display text; get turns a number back into its
 * constant.
 */
package com.taltevik.jss.constant;

public enum CopyStatus
{
    STARTTING(1, "启动中"), EXCUTTING(2, "运行中"), CLOSING(3, "关闭中");
    private int value;

    private String text;

    CopyStatus(int value, String text)
    {
        this.value = value;
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    public int getValue()
    {
        return value;
    }

    public static CopyStatus get(byte value)
    {
        for (CopyStatus at : CopyStatus.values())
        {
            if (at.getValue() == value)
                return at;
        }

        // Any value other than 1, 2 or 3, such as 4, throws here.
        throw new IllegalArgumentException("CopyStatus unknown value:" + value);
    }

}
