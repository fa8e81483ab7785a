/*
 * Carries an image Mat together with four integers, top, left, newh and neww, through plain
 * getters and setters with no checks or derived values.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel;

import org.opencv.core.Mat;

public class ImageValueModel {

    private Mat image;
    private int newh;
    private int neww;
    private int top;
    private int left;
    /**
     * Arguments come in the order top, left, newh, neww, which differs from the field declaration
     * order, so positional calls must follow this signature.
     */
    public ImageValueModel(Mat image,int top,int left,int newh,int neww){

        this.image=image;
        this.top=top;
        this.left=left;
        this.newh=newh;
        this.neww=neww;
    }
    public Mat getImage(){
        return image;
    }

    public int getLeft(){
        return left;
    }

    public int getNewh(){
        return newh;
    }

    public int getNeww(){
        return neww;
    }

    public int getTop(){
        return top;
    }

    public void setImage(Mat image){
        this.image=image;
    }
    public void setLeft(int left){
        this.left=left;
    }
    public void setNewh(int newh){
        this.newh=newh;
    }
    public void setNeww(int neww){
        this.neww=neww;
    }
    public void setTop(int top){
        this.top=top;
    }

}
