/*
 * Wraps one image and its detected boxes, clamping every box point into the image during
 * construction and recording the image outline as a four-corner "pageloc" array in a JSON object.
 * The rendered image, with boxes drawn as outlines, and the rectified image are built from the
 * original on first request and cached, unless they are supplied to the constructor. updateInfoLoc
 * shifts both the page outline and every box point by an offset, then clamps the points to the
 * shifted outline. Box points are edited in place, so the caller's BoxInfoModel instances see each
 * change.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel;

import edu.zenveza.NNDetectionCore.AxsNNDetection.perspective.LabelColors;
import edu.zenveza.NNDetectionCore.AxsNNDetection.perspective.PerspectiveRectifier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class DetectionResultModel {
    private Mat oriImage;
    private Mat renderImage;
    private Mat rectifyImage;
    private JSONObject resultJson;
    private List<BoxInfoModel> results;
    private List<BoxInfoModel> resizeResults;

    public DetectionResultModel(List<BoxInfoModel> results,Mat oriImage) {

        // Must be assigned before resultProcess and generatePagePos, which both read its width and
        // height.
        this.oriImage = oriImage;
        this.results = resultProcess(results);
        this.renderImage = null;
        this.rectifyImage = null;
        this.resizeResults=null;
        resultJson = new JSONObject();

        generatePagePos();
    }

    /**
     * Supplying renderImage or rectifyImage bypasses the lazy builders; resizeResults is stored as
     * given and is not clamped.
     */
    public DetectionResultModel(List<BoxInfoModel> results,List<BoxInfoModel> resizeResults,Mat oriImage,
    Mat renderImage,Mat rectifyImage) {

        this.oriImage = oriImage;
        this.renderImage = renderImage;
        this.rectifyImage = rectifyImage;
        this.results = resultProcess(results);
        this.resizeResults=resizeResults;
        resultJson = new JSONObject();

        generatePagePos();
    }
    /**
     * 
     * @param x
     * @param y
     * @return 点的坐标
     */
    private static JSONArray createCoordinate(int x, int y) {
        JSONArray coordinate = new JSONArray();
        coordinate.add(x);
        coordinate.add(y);
        return coordinate;
    }

    /**
     * Corners run clockwise from the origin: (0,0), (w,0), (w,h), (0,h). updateInfoLoc relies on
     * index 0 being the minimum corner and index 2 the maximum corner, and any earlier JSON
     * content is discarded.
     */
    private void generatePagePos() {
        int w=oriImage.width();
        int h=oriImage.height();

        resultJson = new JSONObject();//结果判断初始结构
        JSONArray coordinates = new JSONArray();
        coordinates.add(createCoordinate(0, 0));
        coordinates.add(createCoordinate(w, 0));
        coordinates.add(createCoordinate(w, h));
        coordinates.add(createCoordinate(0, h));
        resultJson.put("pageloc", coordinates);
    }

    /**
     * @description: 当有检测框在原图待检测图片之外时，进行纠正，类似于resize
     */
    private List<BoxInfoModel> resultProcess(List<BoxInfoModel> oriResults) {

        // Null or empty input is returned unchanged. Bounds include w and h, so on an 800x600
        // image the point (-5, 900) becomes (0, 600).
        if (oriResults != null && oriResults.size() != 0) {
            int w = oriImage.width(), h = oriImage.height();
            for (int i = 0; i < oriResults.size(); ++i) {
                List<Point> tmpPt = oriResults.get(i).getPts();
                for (int j = 0; j < tmpPt.size(); ++j) {
                    if (tmpPt.get(j).x < 0) {
                        tmpPt.get(j).x = 0;
                    } else if (tmpPt.get(j).x > w) {
                        tmpPt.get(j).x = w;
                    }
                    if (tmpPt.get(j).y < 0) {
                        tmpPt.get(j).y = 0;
                    } else if (tmpPt.get(j).y > h) {
                        tmpPt.get(j).y = h;
                    }
                }
            }
        }
        return oriResults;
    }

    /**
     *
     * @param resizeW
     * @param resizeH
     *            根据传入的图片缩放的宽和高更新json值
     */
    private void updateTopicLoc(int resizeW, int resizeH) {

        // Adds the offset to every corner, so repeated calls accumulate; an 800x600 outline
        // shifted by (100, 50) becomes (100,50), (900,50), (900,650), (100,650).
        JSONArray jsonPageLoc = this.resultJson.getJSONArray("pageloc");
        for (int i = 0; i < jsonPageLoc.size(); ++i) {
            JSONArray tmpLoc = jsonPageLoc.getJSONArray(i);
            tmpLoc.set(0, tmpLoc.getIntValue(0) + resizeW);
            tmpLoc.set(1, tmpLoc.getIntValue(1) + resizeH);
        }
        this.resultJson.put("pageloc", jsonPageLoc);
    }

    public List<List<Point>> getAllResultPoints() {

        // The inner lists are the boxes' own point lists, so edits made through them change the
        // boxes.
        List<List<Point>> outputPoint = new ArrayList<List<Point>>();
        for (int i = 0; i < results.size(); ++i) {
            outputPoint.add(results.get(i).getPts());
        }
        return outputPoint;
    }

    public Mat getOriImage() {
        return oriImage;
    }

    public Mat getRectifyImage() {
        // Built once, from the first box only; with no boxes the original image is used as it is.
        if (rectifyImage == null) {

            PerspectiveRectifier rectifier = new PerspectiveRectifier();
            if (this.results != null && this.results.size() > 0) {
                rectifyImage = rectifier.rectify(oriImage, this.results.get(0));
            } else {
                rectifyImage = oriImage;
            }
        }
        // A new converted Mat, with red and blue channels swapped, is returned on every call,
        // while the cached rectifyImage keeps its unconverted order, so repeated calls never swap
        // twice.
        Mat matDst1 = new Mat();
        org.opencv.imgproc.Imgproc.cvtColor(rectifyImage, matDst1, Imgproc.COLOR_RGB2BGR);

        return matDst1;
    }

    public Mat getRenderImage() {
        // Draws on a clone so oriImage stays unmarked; each box becomes a closed 1-pixel outline
        // in the color for its model type and label. Requires results to be non-null.
        if (renderImage == null) {
            renderImage = oriImage.clone();
            for (int i = 0; i < results.size(); ++i) {
                Scalar color = LabelColors.getLabelColor(results.get(i).getModelType(),results.get(i).getLabel());
                MatOfPoint pts = new MatOfPoint(
                        results.get(i).getPts().toArray(new Point[results.get(i).getPts().size()]));
                org.opencv.imgproc.Imgproc.polylines(renderImage, Arrays.asList(pts), true, color, 1);
            }
        }
        return renderImage;
    }

    public JSONObject getResultJson() {
        return resultJson;
    }

    public List<BoxInfoModel> getResults() {
        return results;
    }

    public void setOriImage(Mat oriImage) {
        this.oriImage = oriImage;
    }

    public void setRectifyImage(Mat rectifyImage) {
        this.rectifyImage = rectifyImage;
    }

    public void setRenderImage(Mat renderImage) {
        this.renderImage = renderImage;
    }

    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    public void setResults(List<BoxInfoModel> results) {
        this.results = results;
    }


    /**
     * Reads pageloc, so it depends on the outline built at construction; it shifts the outline
     * first, then clamps each shifted point to the new outline. With an 800x600 image and offset
     * (100, 50), point (850, 10) moves to (950, 60) and is clamped to (900, 60). The cached
     * leftX/leftY of each box are not shifted.
     */
    public void updateInfoLoc(int updateW,int updateH){
        updateTopicLoc(updateW, updateH);
        JSONArray jsonPageLoc = this.resultJson.getJSONArray("pageloc");
        int minX = jsonPageLoc.getJSONArray(0).getIntValue(0);
        int minY = jsonPageLoc.getJSONArray(0).getIntValue(1);
        int maxX = jsonPageLoc.getJSONArray(2).getIntValue(0);
        int maxY = jsonPageLoc.getJSONArray(2).getIntValue(1);
        List<BoxInfoModel> newInfo=getResults();
        for(int i=0;i<newInfo.size();i++){
            List<Point> pts = newInfo.get(i).getPts();
            for (int j = 0; j < pts.size(); ++j) {
                pts.get(j).x += updateW;
                pts.get(j).y += updateH;
                if (pts.get(j).x < minX) {
                    pts.get(j).x = minX;
                } else if (pts.get(j).x > maxX) {
                    pts.get(j).x = maxX;
                }
                if (pts.get(j).y < minY) {
                    pts.get(j).y = minY;
                } else if (pts.get(j).y > maxY) {
                    pts.get(j).y = maxY;
                }
            }
            newInfo.get(i).setPts(pts);
        }
        this.setResults(newInfo);
    }
}
