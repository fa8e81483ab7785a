/*
 * Turns ConfigStore settings plus the text into a TtsParams request, serializes such a request as
 * JSON, and maps numeric error codes to display messages. TtsClient uses buildRequest when it
 * opens the socket, and it uses getErrorMessage for its own file-write error code.
 */
package app.tts;

import app.params.ConfigStore;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsHelper {
    public static JSONObject toJson(TtsParams params) {
        JSONObject request = new JSONObject();
        // If a put throws, the fields already added remain and the object is returned without the
        // rest.
        try {
            request.put("format", params.getFormat());
            request.put("bright", params.getBright());
            request.put("sample", params.getSample());
            request.put("user_id", params.getUserId());
            request.put("pitch", params.getPitch());
            request.put("speed", params.getSpeed());
            request.put("text", params.getText());
            request.put("vcn", params.getVcn());
            request.put("volume", params.getVolume());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Each tts_ key is read through the store, so unset keys resolve through Config and then
     * DefaultParams. Unset numeric keys therefore take their defaults before the values go into
     * TtsParams.
     */
    public static TtsParams buildRequest(ConfigStore configStore, String content) {
        String vcn = configStore.getString("tts_vcn_key");
        int speed = configStore.getInt("tts_speed_key");
        int volume = configStore.getInt("tts_volume_key");
        int pitch = configStore.getInt("tts_pitch_key");
        int bright = configStore.getInt("tts_bright_key");
        String userId = configStore.getString("tts_userid_key");
        return new TtsParams(vcn, speed, volume, pitch, bright, userId, content);
    }

    public static String getErrorMessage(int error_code) {
		String message = "未知错误";
		// Any code not listed below keeps the generic default message. -10201 is the code
		// TtsClient reports when writing to a file fails.
		switch (error_code) {
			case -10201:
				message = "TTS播放失败";
				break;
			case -10200:
				message = "麦克风打开失败，SpeechUtility未调用createUtility";
				break;
			case 20300:
				message = "连接过程中突然有异常，不知道是什么原因";
				break;
			case 20301:
				message = "参数错误，请查看检查参数是否正确";
				break;
			case 20302:
				message = "发音人不可用,到控制台查看可用发音人";
				break;
			case 20303:
				message = "服务内部错误";
				break;
			case 20304:
				message = "并发超过限制";
				break;
			case 20305:
				message = "套餐次数使用完";
				break;
			case 20306:
				message = "appkey不存在";
				break;
			case 20307:
				message = "客户端ip不在白名单中";
				break;
		}
		return message;
	}
}
