package edu.zenveza.NNDetectionCore.AxsNNDetection.NNModelApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.BoxInfoModel;
import edu.zenveza.NNDetectionCore.AxsNNDetection.NNModel.DetectionResultModel;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Question-region detection on a drawn 960x720 page with the tiny models of
 * src/test/resources/nndetection (make_models.py: fixed outputs in the letterboxed input's pixels).
 * The API touches no Android class, so this runs on the plain JVM; OpenCV's natives (Arm or x86)
 * are loaded from its jar.
 */
public class NNModelDetectionTest {
    private static OrtEnvironment env;
    private static OrtSession full, topic, textArea;
    private final NNModelDetection api = new NNModelDetection();

    @BeforeClass
    public static void loadModels() throws Exception {
        nu.pattern.OpenCV.loadLocally();
        env = OrtEnvironment.getEnvironment();
        full = env.createSession(model("full"));
        topic = env.createSession(model("topic"));
        textArea = env.createSession(model("textarea"));
    }

    private static String model(String name) throws Exception {
        return new File(NNModelDetectionTest.class.getResource("/nndetection/" + name + ".onnx").toURI()).getPath();
    }

    /** Black page, the white text area (a slanted quadrilateral), three text rows and a figure. */
    private static Mat page() {
        Mat page = Mat.zeros(720, 960, CvType.CV_8UC3);
        MatOfPoint area = new MatOfPoint(new Point(60, 30), new Point(900, 60), new Point(870, 690), new Point(90, 675));
        Imgproc.fillPoly(page, Collections.singletonList(area), new Scalar(255, 255, 255));
        for (int y : new int[]{115, 300, 695}) {
            Imgproc.putText(page, "x + 12 = 3y - 7 ABCD", new Point(120, y), Imgproc.FONT_HERSHEY_SIMPLEX, 1.2, new Scalar(0, 0, 0), 2);
        }
        Imgproc.rectangle(page, new Point(660, 400), new Point(860, 560), new Scalar(0, 0, 0), 3);
        return page;
    }

    private static void assertBox(BoxInfoModel box, String label, double x0, double y0, double x1, double y1) {
        assertEquals(label, box.getLabelName());
        List<Point> p = box.getPts();
        assertEquals(x0, p.get(0).x, 0.5);
        assertEquals(y0, p.get(0).y, 0.5);
        assertEquals(x1, p.get(2).x, 0.5);
        assertEquals(y1, p.get(2).y, 0.5);
    }

    @Test
    public void fullDetectionLabelsTheBlocksWhereTheModelPutsThem() {
        DetectionResultModel result = api.fullDetection(page(), full, env);

        // 480x480 letterbox of 960x720: scale 2, 60 rows of padding on top; the second printed row
        // is suppressed, the row of objectness 0.1 dropped, the lone formula gets a printed row
        List<BoxInfoModel> boxes = result.getResults();
        assertEquals(6, boxes.size());
        assertBox(boxes.get(0), "printed", 80, 80, 880, 120);
        assertBox(boxes.get(1), "formula", 540, 84, 660, 116);
        assertBox(boxes.get(2), "handwriting", 180, 256, 780, 304);
        assertBox(boxes.get(3), "geometry", 640, 380, 880, 580);
        assertBox(boxes.get(4), "printed", 5, 661, 955, 699);
        assertBox(boxes.get(5), "formula", 380, 664, 580, 696);
    }

    @Test
    public void textAreaAndTopicDetectionRectifyThePageFirst() {
        DetectionResultModel area = api.TextAreaDetection(page(), textArea, env);
        // 320x320 letterbox: scale 3, 40 rows of padding; the candidate of objectness 0.2 is dropped
        assertEquals(1, area.getResults().size());
        List<Point> pts = area.getResults().get(0).getPts();
        assertEquals(Arrays.asList(new Point(60, 30), new Point(900, 60), new Point(870, 690), new Point(90, 675)), pts);
        assertEquals("page", area.getResults().get(0).getModelType());

        DetectionResultModel topics = api.TextAreaAndTopicDetection(page(), textArea, env, topic, env);
        // the topics are found on the rectified area: shorter top/bottom edge wide, mean side high,
        // all of it the white area
        Mat rectified = topics.getOriImage();
        assertEquals(new Size(780, 638), rectified.size());
        assertTrue(Core.mean(rectified).val[0] > 240);
        assertEquals(2, topics.getResults().size());
        double sy = 638.0 / 392;
        assertBox(topics.getResults().get(0), "noname", 20 * 1.625, 26 * sy, 460 * 1.625, 186 * sy);
        assertEquals("topic", topics.getResults().get(0).getModelType());
    }

    @Test
    public void pageTopicDetectionKeepsOneBoxPerTopic() {
        DetectionResultModel topics = api.pageTopicDetection(page(), topic, env);

        // the overlapping weaker copy of the first topic is suppressed, objectness 0.3 dropped
        assertEquals(2, topics.getResults().size());
        assertBox(topics.getResults().get(0), "noname", 40, 20, 920, 340);
        assertBox(topics.getResults().get(1), "noname", 40, 410, 920, 710);
        assertEquals(0.855, topics.getResults().get(0).getScore(), 1e-3);
    }

    @Test
    public void detectionResultParseBuildsThePagesAndRegions() {
        Mat page = page();
        List<Point> topicPts = Arrays.asList(new Point(240, 180), new Point(720, 180), new Point(720, 540), new Point(240, 540));
        List<DetectionResultModel> perTopic = api.fullDetectionAllTopic(page, Collections.singletonList(topicPts), full, env);

        JSONObject json = api.detectionResultParse(page, perTopic);

        JSONObject first = json.getJSONArray("pages").getJSONObject(0);
        assertEquals("[[0,0],[960,0],[960,720],[0,720]]", first.getJSONArray("pageloc").toJSONString());
        JSONArray regions = first.getJSONArray("regions");
        assertEquals(2, regions.size());
        JSONObject topicRegion = regions.getJSONObject(0);
        assertEquals("topictext", topicRegion.getString("regiontype"));
        assertEquals("[[240,180],[720,180],[720,540],[240,540]]", topicRegion.getJSONArray("regionloc").toJSONString());
        // boxes found on the crop, moved by its corner (240,180); each formula under its line
        JSONArray lines = topicRegion.getJSONArray("lines");
        assertEquals(3, lines.size());
        assertEquals("[[280,220],[680,220],[680,240],[280,240]]", lines.getJSONObject(0).getJSONArray("lineloc").toJSONString());
        assertEquals(false, lines.getJSONObject(0).getBoolean("ishw"));
        assertEquals("[{\"blockloc\":[[510,222],[570,222],[570,238],[510,238]],\"blocktype\":\"formula\"}]",
                lines.getJSONObject(0).getJSONArray("blocks").toJSONString());
        assertEquals(true, lines.getJSONObject(1).getBoolean("ishw"));
        assertEquals(0, lines.getJSONObject(1).getJSONArray("blocks").size());
        assertEquals(1, lines.getJSONObject(2).getJSONArray("blocks").size());
        JSONObject geometry = regions.getJSONObject(1);
        assertEquals("geometry", geometry.getString("regiontype"));
        assertEquals("[[560,370],[680,370],[680,470],[560,470]]", geometry.getJSONArray("regionloc").toJSONString());

        JSONObject primary = api.detectionResultParseForPrimary(page, full, env);
        assertEquals(3, primary.getJSONArray("pages").getJSONObject(0).getJSONArray("regions").getJSONObject(0)
                .getJSONArray("lines").size());
    }

    @Test
    public void blurScoreOfASharpPageBeatsABlurredOne() {
        Mat sharp = page();
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(sharp, blurred, new Size(21, 21), 8);

        assertTrue(api.getBlurryScore(sharp) > api.getBlurryScore(blurred));
        // the model's printed and handwritten lines, cropped and scored
        assertTrue(api.getBlurryScore(sharp, full, env) > api.getBlurryScore(blurred, full, env));
    }

    @Test
    public void missingSessionOrImageGivesNoResult() {
        Mat page = page();
        assertNull(api.TextAreaDetection(page, null, env));
        assertNull(api.TextAreaAndTopicDetection(page, textArea, env, null, env));
        assertNull(api.fullDetection(page, full, null));
        assertNull(api.pageTopicDetection(null, topic, env));
        assertNull(api.detectionResultParse(page, null));
        assertEquals(-1.0, api.getBlurryScore(page, null, env), 0);
    }

    @Test
    public void encryptedModelIsNotDecoded() throws Exception {
        // no decoder ships with this code base (OnnxModelCipher refuses)
        assertNull(api.decryptOnnxModel(model("full")));
        assertNull(api.decryptOnnxModel(null));
    }
}
