/*
 * Mutable holder for a file name together with MagID, UsrID and TSMod strings and an int Image
 * value, all set at once by the constructor and read or replaced one at a time through getters and
 * setters.
 */
package com.talronor.inwentaryzacja;

public class FileInformation {
    private String fileName;
    private String MagID;

    private String UsrID;
    private String TSMod;
    private int  Image;

    /**
     * Values are stored exactly as passed, with no null checks or validation.
     */
    public FileInformation(String fileName, String MagID, String UsrID, String TSMod, int Image) {
        super();
        this.fileName = fileName;
        this.MagID = MagID;
        this.UsrID = UsrID;
        this.TSMod = TSMod;
        this.Image = Image;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMagID() {
        return MagID;
    }

    public void setMagID(String MagID) {
        this.MagID = MagID;
    }

    public String getUsrID() {
        return UsrID;
    }

    public void setUsrID(String UsrID) {
        this.UsrID = UsrID;
    }

    public String getTSMod() {
        return TSMod;
    }

    public void setTSMod(String TSMod) {
        this.TSMod = TSMod;
    }

    public int getImage() {
        return Image;
    }

    public void setImage(int Image) { this.Image = Image; }
}
