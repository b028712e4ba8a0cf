// Stand-in for Tencent Youtu's cloud face service (face detection, face identification in a group), which can't be had
// here; only the members tencentFaceDetect calls. Plain: a face is the part of the picture that differs from the colour
// of its corners; a group is the table the run gives with setGroup (people with a picture of their face), and
// identifying compares the face with each person's face as 16x16 grey thumbnails (mirrored too) and answers every
// person, closest first, with a confidence of 0..100. setDelay gives the time the service takes to answer.
package com.youtu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Youtu {
    private static final int THUMB = 16;
    private static final Map<String, JSONArray> sGroups = new HashMap<String, JSONArray>();
    private static volatile long sDelay = 0;

    /** The people of a group: [{"id":7,"name":"...","face":"<png or jpeg file>"}]. */
    public static synchronized String setGroup(String groupId, String people) throws JSONException {
        sGroups.put(groupId, new JSONArray(people));
        return groupId;
    }

    /** How long the service takes to answer, in ms (0: at once). */
    public static long setDelay(long ms) {
        sDelay = ms;
        return ms;
    }

    private static void answerDelay() throws InterruptedException {
        if (sDelay > 0) {
            Thread.sleep(sDelay);
        }
    }

    public JSONObject DetectFace(Bitmap image, int mode) throws Exception {
        answerDelay();
        JSONObject out = new JSONObject().put("errorcode", 0)
                .put("image_width", image.getWidth()).put("image_height", image.getHeight());
        JSONArray faces = new JSONArray();
        Rect face = findFace(image);
        if (face != null) {
            faces.put(new JSONObject().put("x", face.left).put("y", face.top)
                    .put("width", face.width()).put("height", face.height()));
        }
        return out.put("face", faces);
    }

    public JSONObject FaceIdentify(Bitmap image, String groupId) throws Exception {
        answerDelay();
        JSONArray people;
        synchronized (Youtu.class) {
            people = sGroups.get(groupId);
        }
        if (people == null) {
            return new JSONObject().put("errorcode", -1).put("errormsg", "no group " + groupId);
        }
        int[] face = thumb(image);
        if (face == null) {
            return new JSONObject().put("errorcode", -2).put("errormsg", "no face");
        }
        List<JSONObject> candidates = new ArrayList<JSONObject>();
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.getJSONObject(i);
            byte[] data = Files.readAllBytes(Paths.get(person.getString("face")));
            int[] known = thumb(BitmapFactory.decodeByteArray(data, 0, data.length));
            if (known != null) {
                double confidence = Math.max(0, 100 - Math.min(distance(face, known, false), distance(face, known, true)) * 100 / 128);
                candidates.add(new JSONObject().put("person_id", String.valueOf(person.getInt("id")))
                        .put("tag", person.getString("name")).put("confidence", confidence));
            }
        }
        Collections.sort(candidates, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(b.optDouble("confidence"), a.optDouble("confidence"));
            }
        });
        return new JSONObject().put("errorcode", 0).put("candidates", new JSONArray(candidates));
    }

    /** The box of the pixels that differ from the corners' colour; null when they are under 1% of the picture. */
    private static Rect findFace(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] corners = {image.getPixel(0, 0), image.getPixel(w - 1, 0), image.getPixel(0, h - 1), image.getPixel(w - 1, h - 1)};
        int bg = Color.rgb(median(corners, 16), median(corners, 8), median(corners, 0));
        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int c = image.getPixel(x, y);
                int diff = Math.abs(Color.red(c) - Color.red(bg)) + Math.abs(Color.green(c) - Color.green(bg))
                        + Math.abs(Color.blue(c) - Color.blue(bg));
                if (diff > 60) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 1);
                    bottom = Math.max(bottom, y + 1);
                    count++;
                }
            }
        }
        return count * 4 * 100 < w * h ? null : new Rect(left, top, right, bottom);
    }

    private static int median(int[] colors, int shift) {
        int[] v = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            v[i] = (colors[i] >> shift) & 0xff;
        }
        Arrays.sort(v);
        return (v[1] + v[2]) / 2;
    }

    /** The face as a THUMB x THUMB grey picture, or null when there is none. */
    private static int[] thumb(Bitmap image) {
        Rect face = image == null ? null : findFace(image);
        if (face == null) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(Bitmap.createBitmap(image, face.left, face.top, face.width(), face.height()),
                THUMB, THUMB, true);
        int[] grey = new int[THUMB * THUMB];
        for (int i = 0; i < grey.length; i++) {
            int c = small.getPixel(i % THUMB, i / THUMB);
            grey[i] = (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10;
        }
        return grey;
    }

    /** Mean difference of two thumbnails, the second mirrored or not. */
    private static double distance(int[] a, int[] b, boolean mirror) {
        long sum = 0;
        for (int i = 0; i < a.length; i++) {
            int x = i % THUMB, y = i / THUMB;
            sum += Math.abs(a[i] - b[y * THUMB + (mirror ? THUMB - 1 - x : x)]);
        }
        return (double) sum / a.length;
    }
}
