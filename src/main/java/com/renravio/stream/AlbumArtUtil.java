/*
 * Looks up cover art for a song through the iTunes search service and returns an artwork URL, or
 * an empty string when nothing is found or the lookup fails. getAlbumArt screens the song first.
 * executeGet builds the query with addParams and reads the whole response body. It then hands a
 * 200 body to getDataFromResponse, which picks the artwork URL. Exceptions are logged and leave
 * the empty result.
 */
package com.renravio.stream;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility used to get album art for the currently playing song.
 */
public class AlbumArtUtil {

    private static final String searchURL = "http://itunes.apple.com/search?";

    public static String getAlbumArt(Song song){
        // Songs whose track contains "BARNEY SIMON" in any case, and blank tracks, skip the
        // network call entirely.
        return (song.track.toUpperCase().contains("BARNEY SIMON") || song.track.trim().compareTo("") == 0) ?  "" : executeGet(song);
    }

    private static String executeGet(Song song){
        String result = "";
        String url = "";
        HttpURLConnection con = null;
        try {
            url = searchURL + addParams(song);
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            InputStream in = new BufferedInputStream(con.getInputStream());
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null){
                responseStrBuilder.append(inputStr);
            }
            // The status is checked only after the body has been read; any code other than 200
            // returns a message string instead of a URL.
            int responseCode = con.getResponseCode();
            if(responseCode == 200)
                result = getDataFromResponse(responseStrBuilder.toString());
            else
                result = "Server returned code: " + responseCode;
        }catch(Exception e){
            // Any failure (URL, connection, read or JSON) lands here, and the method still returns
            // whatever result holds, normally "".
            Log.e("Error",e.getMessage());
        }finally{
            if(con != null)
                con.disconnect();
        }
        return result;
    }

    private static String addParams(Song song){
        // URLEncoder turns spaces into '+', so track "Hello" by "Adele" gives
        // term=Hello+Adele&media=music&limit=1, asking for at most one result.
        return "term=" + URLEncoder.encode(song.track + " " + song.artist) + "&media=music&limit=1";
    }

    private static String getDataFromResponse(String response) throws JSONException {
        // With resultCount 0 this returns "". Otherwise it takes the first result's artworkUrl100
        // and rewrites "100x100" to "1200x1200", so ".../100x100bb.jpg" becomes
        // ".../1200x1200bb.jpg".
        return new JSONObject(response).getInt("resultCount") > 0 ? new JSONObject(response).getJSONArray("results").getJSONObject(0).getString("artworkUrl100").replace("100x100","1200x1200") : "";
    }
}
