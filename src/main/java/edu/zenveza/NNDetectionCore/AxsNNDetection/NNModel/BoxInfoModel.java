/*
 * Holds one detected region as a list of corner points with a confidence score, a numeric label
 * and a model type, and turns its first four points into a JSON array of integer [x, y] pairs. The
 * top-left reference used for sorting is taken from the first point and cached as integers in
 * leftX/leftY when the object is built. getLeftUpX/getLeftUpY instead read the current first point
 * as doubles. Sorting a list of these boxes orders them top to bottom, then left to right.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import org.opencv.core.Point;

public class BoxInfoModel implements Comparable<BoxInfoModel> {
    /**
     * Index into DetectionLabel.FullLabel; -1 means no label and maps to "noname".
     */
    private int label;
    private float score;
    /**
     * Cached from the first point at construction and not refreshed by setPts or by edits to the
     * points; -1 when there were no points.
     */
    private int leftX;
    private int leftY;
    private List<Point> pts;
    private String labelName;
    private String modelType;

    public BoxInfoModel(List<Point> pts, float score) {
        this.pts = pts;
        this.score = score;
        this.modelType = "";
        this.label = -1;
        if (pts != null && pts.size() > 0) {
            this.leftX = (int) pts.get(0).x;
            this.leftY = (int) pts.get(0).y;
        } else {
            this.leftX = -1;
            this.leftY = -1;
        }
        this.labelName = "noname";
    }

    public BoxInfoModel(List<Point> pts, float score, int label) {
        this.pts = pts;
        this.score = score;
        this.modelType = "";
        this.label = label;
        // Relies on label being assigned on the line above; a label outside -1..15 makes the
        // FullLabel lookup throw IndexOutOfBoundsException.
        this.labelName = this.getLabelName();

        if (pts != null && pts.size() > 0) {
            this.leftX = (int) pts.get(0).x;
            this.leftY = (int) pts.get(0).y;
        } else {
            this.leftX = -1;
            this.leftY = -1;
        }
    }

    public BoxInfoModel(List<Point> pts, float score,String modelType, int label) {
        this.pts = pts;
        this.score = score;
        this.modelType = modelType;
        this.label = label;
        this.labelName = this.getLabelName();

        if (pts != null && pts.size() > 0) {
            this.leftX = (int) pts.get(0).x;
            this.leftY = (int) pts.get(0).y;
        } else {
            this.leftX = -1;
            this.leftY = -1;
        }
    }

    /**
     * The int casts truncate toward zero, so the point (12.9, 7.2) becomes [12, 7].
     */
    private JSONArray createCoordinate(Point point) {
        JSONArray coordinate = new JSONArray();
        coordinate.add((int)point.x);
        coordinate.add((int)point.y);
        return coordinate;
    }

    /**
     * Requires at least four points and ignores any beyond the fourth; the result is
     * [[x0,y0],[x1,y1],[x2,y2],[x3,y3]] in list order.
     */
    public JSONArray generateCoordinates() {
        JSONArray coordinates = new JSONArray();
        coordinates.add(createCoordinate(pts.get(0)));
        coordinates.add(createCoordinate(pts.get(1)));
        coordinates.add(createCoordinate(pts.get(2)));
        coordinates.add(createCoordinate(pts.get(3)));
        return coordinates;
    }

    public int getLabel() {
        return label;
    }

    /**
     * @description: 将所有标签记录到列表中，返回label对应的意义
     */
    public String  getLabelName() {

        // -1 is checked first because it is the unlabeled value set by the two-argument
        // constructor; any other value indexes FullLabel directly, e.g. 5 gives "table".
        if(label==-1){
            return "noname";
        }
        return DetectionLabel.FullLabel.get(label);
    }

    public double getLeftUpX() {
        // Unlike getLeftX, this reads the current first point, so it reflects setPts and in-place
        // edits to the points.
        if (pts != null && pts.size() != 0) {
            return pts.get(0).x;
        } else {
            return -1;
        }
    }

    public double getLeftUpY() {
        if (pts != null && pts.size() != 0) {
            return pts.get(0).y;
        } else {
            return -1;
        }
    }

    public int getLeftX() {
        return leftX;
    }

    public int getLeftY() {
        return leftY;
    }

    public String getModelType() {
        return modelType;
    }

    public List<Point> getPts() {
        return pts;
    }

    public float getScore() {
        return score;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public void setLeftX(int leftX) {
        this.leftX = leftX;
    }

    public void setLeftY(int leftY) {
        this.leftY = leftY;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public void setPts(List<Point> pts) {
        this.pts = pts;
    }

    public void setScore(float score) {
        this.score = score;
    }

    /**
     * Compares the cached leftY first and uses leftX only on a tie: first points (50,10) and
     * (20,10) sort as (20,10) then (50,10), and (0,30) comes after both.
     */
    @Override
    public int compareTo(BoxInfoModel o) {
        if (this.leftY != o.leftY) {
            return Integer.compare(this.leftY, o.leftY);
        }
        return Integer.compare(this.leftX, o.leftX);
    }
}
