/*
 * Collects a result code, a description and a JSON data object, then turns them into a JSON string
 * under the keys result, desc and data. buildJsonRespString() and toString give the same output
 * from the stored fields. The three-argument overload ignores those fields. With no setter called,
 * result is -1 and desc is an empty string.
 */
package com.soldavan.cardsdk.biz;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    private int mResult = -1;
    private String mDesc = "";
    private JSONObject mDataJsonObj = null;

    private static final String JK_RESP_RESULT  = "result";
    private static final String JK_RESP_DESC    = "desc";
    private static final String JK_RESP_DATA    = "data";

    public void setResult(int result) {
        mResult = result;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public void setJsonData(JSONObject jsonObj) {
        mDataJsonObj = jsonObj;
    }

    /**
     * If the text is not valid JSON, JSONException is thrown before the assignment, so the earlier
     * data object stays.
     */
    public void setJsonData(String jsonString) throws JSONException {
        mDataJsonObj = new JSONObject(jsonString);
    }

    public String buildJsonRespString() {
        JSONObject respObj = new JSONObject();
        try {
            respObj.put(JK_RESP_RESULT, mResult);
            respObj.put(JK_RESP_DESC, mDesc);
            // org.json drops a key whose value is null, so when no data was set the output has no
            // data key.
            respObj.put(JK_RESP_DATA, mDataJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return respObj.toString();
    }

	/**
	 * Builds from the arguments alone and leaves the stored fields untouched.
	 */
	public String buildJsonRespString(int result, String desc, JSONObject jsonObj) {
		JSONObject respObj = new JSONObject();
		try {
			respObj.put(JK_RESP_RESULT, result);
			respObj.put(JK_RESP_DESC, desc);
			respObj.put(JK_RESP_DATA, jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return respObj.toString();
	}

    /**
     * Gives the same JSON as buildJsonRespString(), so logging a Response shows what would be
     * sent.
     */
    @Override
    public String toString() {
        JSONObject respObj = new JSONObject();
        try {
            respObj.put(JK_RESP_RESULT, mResult);
            respObj.put(JK_RESP_DESC, mDesc);
            respObj.put(JK_RESP_DATA, mDataJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return respObj.toString();
    }
}
