/*
 * Holds one row of binding state: a drawable resource id for its logo and whether it is bound,
 * both set in the constructor and changeable through setters.
 */
package me.welvelor.keyblu.bean;

public class BindManageBean {

    //图片ID
    private int logoId;

    //是否绑定
    private boolean isBind;

    public int getLogoId() {
        return logoId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public boolean isBind() {
        return isBind;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    public BindManageBean(int logoId, boolean isBind) {
        this.logoId = logoId;
        this.isBind = isBind;
    }
}
