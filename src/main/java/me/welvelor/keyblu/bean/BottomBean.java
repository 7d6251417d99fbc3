/*
 * Pairs a drawable resource id with a text label. Both are given to the constructor and can be
 * replaced through setters, with no other logic.
 */
package me.welvelor.keyblu.bean;

public class BottomBean {

    //图片ID
    private int drawableId;

    //文字
    private String text;

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * text may be null; nothing here checks it.
     */
    public BottomBean(int drawableId, String text) {
        this.drawableId = drawableId;
        this.text = text;
    }
}
