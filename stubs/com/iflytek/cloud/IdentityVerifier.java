/*
 * Stand-in for the face-verification service's SDK. It keeps the service's records in the
 * process: enrolled faces by auth_id, and groups with their members. Matching faces is the
 * service's work and is not rebuilt: verify accepts only the image whose bytes equal the enrolled
 * one. Results reach the listener as JSON ("ret", "decision", "group_id"), a verify image with no
 * data as a non-zero "ret"; where there is nothing to act on, onError gets a SpeechError.
 */
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class IdentityVerifier {
    private static final Map<String, byte[]> faces = new HashMap<String, byte[]>();
    private static final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
    private static int nextGroupId = 1;

    private final Map<String, String> parameters = new HashMap<String, String>();
    private IdentityListener listener;
    private String sessionType;
    private String authId;
    private ByteArrayOutputStream data;

    public static IdentityVerifier createVerifier(Context context, InitListener initListener) {
        IdentityVerifier verifier = new IdentityVerifier();
        initListener.onInit(0);
        return verifier;
    }

    /** "params" set to null clears every parameter. */
    public void setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
    }

    /** Opens a session of the type set as "sst" for the "auth_id" set. */
    public void startWorking(IdentityListener listener) {
        this.listener = listener;
        this.sessionType = parameters.get("sst");
        this.authId = parameters.get("auth_id");
        this.data = new ByteArrayOutputStream();
    }

    public void writeData(String scenes, String params, byte[] buffer, int offset, int length) {
        data.write(buffer, offset, length);
    }

    /** Ends the session: enrols the written image, or verifies it against the enrolled one. */
    public void stopWrite(String scenes) {
        synchronized (faces) {
            if ("enroll".equals(sessionType)) {
                faces.put(authId, data.toByteArray());
                reply(listener, "{\"ret\":0}");
            } else if ("verify".equals(sessionType)) {
                byte[] enrolled = faces.get(authId);
                if (enrolled == null) {
                    listener.onError(new SpeechError(SpeechError.NO_ENROLLED_FACE));
                    return;
                }
                if (data.size() == 0) {
                    reply(listener, "{\"ret\":" + SpeechError.NO_IMAGE_DATA + "}");
                    return;
                }
                boolean same = Arrays.equals(enrolled, data.toByteArray());
                reply(listener, "{\"ret\":0,\"decision\":\"" + (same ? "accepted" : "rejected") + "\"}");
            }
        }
    }

    /**
     * "ifr" "delete" removes the face of the "auth_id" set. "ipt" works on groups, its params
     * "k=v" pairs split by commas: scope group or person, with add, delete or query.
     */
    public void execute(String scenes, String cmd, String params, IdentityListener listener) {
        Map<String, String> args = new HashMap<String, String>();
        for (String pair : params.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                args.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        synchronized (faces) {
            if ("ifr".equals(scenes) && "delete".equals(cmd)) {
                if (faces.remove(parameters.get("auth_id")) == null) {
                    listener.onError(new SpeechError(SpeechError.NO_ENROLLED_FACE));
                } else {
                    reply(listener, "{\"ret\":0}");
                }
            } else if ("ipt".equals(scenes)) {
                group(cmd, args, listener);
            }
        }
    }

    private void group(String cmd, Map<String, String> args, IdentityListener listener) {
        String groupId = args.get("group_id");
        if ("group".equals(args.get("scope")) && "add".equals(cmd)) {
            groupId = String.valueOf(nextGroupId++);
            groups.put(groupId, new LinkedHashSet<String>());
            reply(listener, "{\"ret\":0,\"group_id\":" + JSONObject.quote(groupId)
                    + ",\"group_name\":" + JSONObject.quote(args.get("group_name")) + "}");
            return;
        }
        Set<String> members = groups.get(groupId);
        if (members == null) {
            listener.onError(new SpeechError(SpeechError.UNKNOWN_GROUP));
            return;
        }
        String result = "{\"ret\":0,\"group_id\":" + JSONObject.quote(groupId);
        if ("person".equals(args.get("scope"))) {
            String member = args.get("auth_id");
            if ("add".equals(cmd)) {
                members.add(member);
            } else if ("delete".equals(cmd) && !members.remove(member)) {
                listener.onError(new SpeechError(SpeechError.UNKNOWN_MEMBER));
                return;
            }
        } else if ("delete".equals(cmd)) {
            groups.remove(groupId);
        } else if ("query".equals(cmd)) {
            String people = "";
            for (String member : members) {
                people += (people.isEmpty() ? "" : ",") + "{\"auth_id\":" + JSONObject.quote(member) + "}";
            }
            result += ",\"person\":[" + people + "]";
        }
        reply(listener, result + "}");
    }

    private static void reply(IdentityListener listener, String json) {
        listener.onResult(new IdentityResult(json), true);
    }
}
