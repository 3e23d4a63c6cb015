package com.jaldedor.rcomobile.common;

/**
 * One row of the OrderImages table. imagePath holds the image itself as Base64 JPEG text, not a
 * file path; time is the CreatedTimeStamp that identifies the row for delete.
 */
public class ImageModel {

    private String orderNumber;
    private int imageId;
    private String imagePath;
    private byte[] imageBytes;
    private int status;
    private String time;


    public void setorderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }


    public void setimageId(int imageId) {
        this.imageId = imageId;
    }


    public String getimagePath() {
        return imagePath;
    }


    public void setimagePath(String imagePath) {
        this.imagePath = imagePath;
    }


    public void setimageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }


    public int getstatus() {
        return status;
    }


    public void setstatus(int status) {
        this.status = status;
    }


    public String gettime() {
        return time;
    }


    public void settime(String time) {
        this.time = time;
    }
}
