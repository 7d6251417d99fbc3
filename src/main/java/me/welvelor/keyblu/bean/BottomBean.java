package me.welvelor.keyblu.bean;

/**
 * Pairs a drawable resource ID with its label text for a bottom bar item.
 */
public class BottomBean {

    //图片ID
    private int drawableId;

    //文字
    private String string;

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    /**
     * string may be null; nothing here checks it.
     */
    public BottomBean(int drawableId, String string) {
        this.drawableId = drawableId;
        this.string = string;
    }
}
