/*
 * Runs the detection pipeline behind one object whose methods take an OpenCV image and ONNX
 * Runtime sessions and environments supplied by the caller, and return detection models, JSON or
 * blur scores. Each call builds a new TextAreaDetector, TopicDetector or FullDetector, so the
 * class keeps no state between calls and the caller keeps the sessions. Line detection can feed
 * topic detection through the image the first stage returns. Page results go through
 * TopicResultBuilder, and its regions become a one-page JSON object. Most methods return null when
 * a required argument is null; the session-based score returns -1.0.
 */
package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModelApi;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import edu.zenveza.NNDetectionCore.AxsNNDetection.ImageQuality.ImageQualityDetection;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.detector.TopicResultBuilder;
import edu.zenveza.NNDetectionCore.AxsNNDetection.detector.FullDetector;
import edu.zenveza.NNDetectionCore.AxsNNDetection.detector.TopicDetector;
import edu.zenveza.NNDetectionCore.AxsNNDetection.detector.TextAreaDetector;
import edu.zenveza.NNDetectionCore.AxsNNDetection.postprocess.BoxLayoutUtil;
import edu.zenveza.NNDetectionCore.AxsNNDetection.blur.BlurScorer;
import edu.zenveza.NNDetectionCore.AxsNNDetection.crypto.OnnxModelCipher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

public class NNModelDetection {

    // 文本行和公式块 + 题目
    public DetectionResultModel TextAreaAndTopicDetection(Mat topicImg, OrtSession lineFormula_model_session, OrtEnvironment lineFormula_model_env, OrtSession topic_model_session, OrtEnvironment topic_model_env)
    {
        // A missing image, session or environment returns null before any detector is built, so
        // callers must check for null instead of catching an exception.
        if (topicImg == null || lineFormula_model_session == null || lineFormula_model_env == null || topic_model_session == null || topic_model_env == null) {
            return null;
        }
        // 第一层检测，出文本行的框。
        TextAreaDetector textAreaDetector = new TextAreaDetector();
        DetectionResultModel results_1 = textAreaDetector.detectRegionsFromBatch(topicImg,lineFormula_model_session,lineFormula_model_env);

        //第二层模型，出题目的框。
        TopicDetector topicDetector = new TopicDetector();
        // The second stage receives results_1.getRectifyImage() instead of topicImg, so the
        // returned topic boxes are in that image's frame, and the first-stage line boxes are not
        // part of the result.
        DetectionResultModel results_2 = topicDetector.detectRegionsConverted(results_1.getRectifyImage(), topic_model_session, topic_model_env);
        return results_2;
    }

    public DetectionResultModel TextAreaDetection(Mat imgTopicFrom, OrtSession lineFormula_model_session, OrtEnvironment lineFormula_model_env) {
        if (imgTopicFrom == null || lineFormula_model_session == null || lineFormula_model_env == null) {
            return null;
        }
        // 第一层检测，出文本行的框。
        TextAreaDetector textAreaDetector = new TextAreaDetector();
        // Runs only the first stage and returns its model unchanged, with no rescaling of points
        // as in TextAreaDetectionV1.
        DetectionResultModel results_1 = textAreaDetector.detectRegionsFromBatch(imgTopicFrom,lineFormula_model_session,lineFormula_model_env);

        return results_1;
    }

    // 文本行和公式块
    public DetectionResultModel TextAreaDetectionV1(Mat imgTopicFrom, int top, int left, OrtSession lineFormula_model_session, OrtEnvironment lineFormula_model_env) {
        if (imgTopicFrom == null || lineFormula_model_session == null || lineFormula_model_env == null) {
            return null;
        }
        // 第一层检测，出文本行的框。
        TextAreaDetector textAreaDetector = new TextAreaDetector();
        DetectionResultModel results_1 = textAreaDetector.detectRegionsFromBatch(imgTopicFrom,lineFormula_model_session,lineFormula_model_env);

        // Every keypoint of every text box is rescaled: x is multiplied by top divided by the
        // image width, and y by left divided by the image height. For example, an 800-pixel-wide
        // image with top = 400 gives scaleX = 0.5, so x = 200 becomes 100.
        List<BoxInfoModel> textboxes =  results_1.getResults();
        int imgWidth = imgTopicFrom.width();
        int imgHeight = imgTopicFrom.height();
        // The division is in double, so a zero-width or zero-height image gives an infinite or NaN
        // factor instead of an exception.
        double scaleX = (double) top / imgWidth;
        double scaleY = (double) left / imgHeight;
        for (int i = 0;i < textboxes.size(); i++){
           List<Point> keypoints = textboxes.get(i).getPts();
            for (int j = 0;j < keypoints.size(); j++){
                // The scaled values are written into the Point objects obtained from getPts, and
                // the same results_1 is returned, not a new model.
                keypoints.get(j).x = keypoints.get(j).x * scaleX;
                keypoints.get(j).y = keypoints.get(j).y * scaleY;
            }
        }
        return results_1;
    }

    /**
     * Returns the bytes from OnnxModelCipher, or null when filePath is null or the cipher throws.
     * The exception is dropped, so a null result is the only sign of failure.
     */
    public byte[] decryptOnnxModel(String filePath){
        if (filePath == null) {
            return null;
        }
        byte[] result = null;
        try {
            result = OnnxModelCipher.decryptOnnxModel(filePath);

        }catch (Exception exc){

        }
        return result;
    }

    public JSONObject detectionResultParse(Mat pageLocation, List<DetectionResultModel> top_lineFormula_list)
    {
        JSONObject detectionResultParseResult = null;
        if (pageLocation == null || top_lineFormula_list == null) {
            return null;
        }
        // Builds {"pages":[{"pageloc":..., "regions":...}]}. pageloc is the bounding polygon that
        // BoxLayoutUtil derives from pageLocation, and regions come from TopicResultBuilder over
        // the whole list, so each call yields exactly one page.
        JSONObject topicObj = new JSONObject();
        topicObj.put("pageloc", BoxLayoutUtil.boundingPolygon(pageLocation));
        TopicResultBuilder topicResultBuilder = new TopicResultBuilder(top_lineFormula_list);
        topicObj.put("regions", topicResultBuilder.buildPageRegions());

        detectionResultParseResult = new JSONObject();
        JSONArray pages = new JSONArray();
        pages.add(topicObj);
        detectionResultParseResult.put("pages", pages);
        return detectionResultParseResult;
    }

    /**
     * Produces the same JSON shape as detectionResultParse, but the detections come from running
     * FullDetector on pageLocation itself. They are wrapped in a one-element list, so the builder
     * sees a single model for the whole image.
     */
    public JSONObject detectionResultParseForPrimary(Mat pageLocation, OrtSession lineFormulaAndTopicBlob_model_session, OrtEnvironment lineFormulaAndTopicBlob_model_env)
    {
        JSONObject detectionResultParseResult = null;
        if (pageLocation == null || lineFormulaAndTopicBlob_model_session == null || lineFormulaAndTopicBlob_model_env == null) {
            return null;
        }

        FullDetector fullDetector = new FullDetector();
        DetectionResultModel detectionResultModel = fullDetector.detectBlocksConverted(pageLocation,lineFormulaAndTopicBlob_model_session,lineFormulaAndTopicBlob_model_env);  //单个题目块的多分类模型


        List<DetectionResultModel> detectionResultModelList = new ArrayList<>();
        detectionResultModelList.add(detectionResultModel);

        JSONObject topicObj = new JSONObject();
        topicObj.put("pageloc", BoxLayoutUtil.boundingPolygon(pageLocation));
        TopicResultBuilder topicResultBuilder = new TopicResultBuilder(detectionResultModelList);

        topicObj.put("regions", topicResultBuilder.buildPageRegions());

        detectionResultParseResult = new JSONObject();
        JSONArray pages = new JSONArray();
        pages.add(topicObj);
        detectionResultParseResult.put("pages", pages);
        return detectionResultParseResult;
    }

    /**
     * Returns the one-element list that detectionResultParseForPrimary would hand to
     * TopicResultBuilder, without building the JSON.
     */
    public List<DetectionResultModel> detectionResultParseForPrimary1(Mat pageLocation, OrtSession lineFormulaAndTopicBlob_model_session, OrtEnvironment lineFormulaAndTopicBlob_model_env)
    {
        if (pageLocation == null || lineFormulaAndTopicBlob_model_session == null || lineFormulaAndTopicBlob_model_env == null) {
            return null;
        }

        FullDetector fullDetector = new FullDetector();
        DetectionResultModel detectionResultModel = fullDetector.detectBlocksConverted(pageLocation,lineFormulaAndTopicBlob_model_session,lineFormulaAndTopicBlob_model_env);  //单个题目块的多分类模型


        List<DetectionResultModel> detectionResultModelList = new ArrayList<>();
        detectionResultModelList.add(detectionResultModel);

        return detectionResultModelList;
    }

    public DetectionResultModel fullDetection(Mat topicImgFrom, OrtSession lineFormulaAndTopicBlob_model_session, OrtEnvironment lineFormulaAndTopicBlob_model_env){
        if (topicImgFrom == null || lineFormulaAndTopicBlob_model_session == null || lineFormulaAndTopicBlob_model_env == null) {
            return null;
        }
        FullDetector fullDetector = new FullDetector();
        // Runs FullDetector on the whole given image and returns its model as is. No original
        // image or offset is set, unlike fullDetectionSingleTopic, which crops first.
        DetectionResultModel detectionResultModel = fullDetector.detectBlocksConverted(topicImgFrom,lineFormulaAndTopicBlob_model_session,lineFormulaAndTopicBlob_model_env);

        return detectionResultModel;
    }
    public List<DetectionResultModel>  fullDetectionAllTopic(Mat pageImgMat, List<List<Point>> detectionPagePts, OrtSession lineFormulaAndTopicBlob_model_session, OrtEnvironment lineFormulaAndTopicBlob_model_env){
        if (pageImgMat == null || detectionPagePts == null || lineFormulaAndTopicBlob_model_session == null || lineFormulaAndTopicBlob_model_env == null) {
            return null;
        }
        List<DetectionResultModel>  detectionResultModelList = new ArrayList<>();

        // Calls fullDetectionSingleTopic once per point list, in order, so entry i of the result
        // belongs to detectionPagePts.get(i). A null point list gives a null entry and does not
        // stop the loop.
        for (int i = 0; i < detectionPagePts.size(); i++) {
            List<Point> topicOFPage = detectionPagePts.get(i);
            DetectionResultModel detectionResultModel = fullDetectionSingleTopic(pageImgMat, topicOFPage, lineFormulaAndTopicBlob_model_session, lineFormulaAndTopicBlob_model_env);
            detectionResultModelList.add(detectionResultModel);
        }

        return detectionResultModelList;
    }
    // single Topic blob detection
    public DetectionResultModel fullDetectionSingleTopic(Mat pageImgMat, List<Point> topicPoints, OrtSession lineFormulaAndTopicBlob_model_session, OrtEnvironment lineFormulaAndTopicBlob_model_env) {

        if (pageImgMat == null || topicPoints == null || lineFormulaAndTopicBlob_model_session == null || lineFormulaAndTopicBlob_model_env == null) {
            return null;
        }

        // The crop rectangle uses only points 0 and 2, read as top-left and bottom-right corners
        // and truncated to int, so the list needs at least three points. For example, (100.7, 50)
        // and (300, 250) give Rect(100, 50, 199, 200).
        Rect topicImgRect = new Rect((int) topicPoints.get(0).x, (int) topicPoints.get(0).y, (int) (topicPoints.get(2).x - topicPoints.get(0).x), (int) (topicPoints.get(2).y - topicPoints.get(0).y));
        // A Mat built from a Mat and a Rect is an OpenCV region that shares the page's pixels, so
        // no copy is made and the rectangle must lie inside the page.
        Mat topicImg = new Mat(pageImgMat,topicImgRect);

        FullDetector fullDetector = new FullDetector();
        DetectionResultModel detectionResultModel = fullDetector.detectBlocksConverted(topicImg,lineFormulaAndTopicBlob_model_session,lineFormulaAndTopicBlob_model_env);

        // The model gets the full page as its image, and updateInfoLoc gets the same integer
        // top-left corner that was used to cut the crop.
        detectionResultModel.setOriImage(pageImgMat);
        detectionResultModel.updateInfoLoc((int) topicPoints.get(0).x, (int) topicPoints.get(0).y);
        return detectionResultModel;
    }

    // 图片模糊度评分
    public double getBlurryScore(Mat pageMat, OrtSession lineFormulaAndTopicBlob_model_session, OrtEnvironment lineFormulaAndTopicBlob_model_env){

        if (pageMat == null || lineFormulaAndTopicBlob_model_session == null || lineFormulaAndTopicBlob_model_env == null) {
            return -1.0;
        }

        // A result of -1.0 means a missing argument or a null detection result. Any other value is
        // what BlurScorer.pageBlurScore computes from the FullDetector output for the page.
        double blurScore = -1.0;
        FullDetector fullDetector = new FullDetector();
        DetectionResultModel detectionResultModel = fullDetector.detectBlocksConverted(pageMat,lineFormulaAndTopicBlob_model_session,lineFormulaAndTopicBlob_model_env);
        if (detectionResultModel == null)
        {
            return -1.0;
        }
        else {
            // 计算图片清晰度系数
            BlurScorer blurScorer = new BlurScorer();
            blurScore = blurScorer.pageBlurScore(detectionResultModel);
            return blurScore;
        }
    }

    public  double getBlurryScoreRandomSample(Mat pageMat){

        // 计算图片清晰度系数
        double blurScore = -1.0;
        // This overload does no null check of its own; pageMat goes straight to
        // ImageQualityDetection, and its result replaces the -1.0 initial value.
        blurScore = ImageQualityDetection.getImageBlurryValueRandomSample(pageMat);

        return blurScore;
    }

    public  double getOriBlurryScoreRandomSample(Mat oriImgMat, List<Point> targetDetectionPoints){

        double blurScore = -1.0;
        // Passes the original image and the target points to ImageQualityDetection unchanged; the
        // use of the points is decided there.
        blurScore = ImageQualityDetection.getOriImageBlurryValueRandomSample(oriImgMat, targetDetectionPoints);

        return blurScore;
    }

    // 图片模糊分类
    public boolean isBlurryImage(Mat pageMat, int levelValue)
    {
        // Delegates the yes/no decision, passing levelValue through as given.
        return ImageQualityDetection.isImageBlurry(pageMat, levelValue);
    }

    // 获取图片模糊值
    // 返回图片模糊值，模糊值
    public double getBlurryScore(Mat pageMat)
    {
        // Needs no ONNX session; the value comes only from
        // ImageQualityDetection.getImageBlurryValue on the page.
        return ImageQualityDetection.getImageBlurryValue(pageMat);
    }

    public DetectionResultModel pageTopicDetection(Mat pageImgMat, OrtSession topic_model_session, OrtEnvironment topic_model_env)
    {
        if (pageImgMat == null || topic_model_session == null || topic_model_env == null) {
            return null;
        }
        //第二层模型，出题目的框。
        TopicDetector topicDetector = new TopicDetector();
        // Runs only the topic stage, directly on the given page image, skipping the line stage
        // that TextAreaAndTopicDetection runs first.
        DetectionResultModel topicDetectionResultModel = topicDetector.detectRegionsConverted(pageImgMat, topic_model_session, topic_model_env);

        return topicDetectionResultModel;

    }
}
