/*
 * Builds a form-encoded body from name-value pairs and posts it over HttpURLConnection to the URL
 * held in a string resource. It then reads the whole reply into a UTF-8 string. The connection is
 * disconnected in the finally block whether the exchange returns or throws.
 */
package pj.app.houseads;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;

public class HttpClient {

    /**
     * Posts the pairs form-encoded to the house-ads server named by the string resource
     * house_ads_server, and returns the reply body as text.
     */
    public static String SendHttpPost(List<NameValuePair> nameValuePairs, Context context)
            throws JSONException, IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : nameValuePairs) {
            // The ampersand goes only between pairs, so two pairs give "a=1&b=2" with no leading
            // or trailing separator.
            if (form.length() > 0)
                form.append('&');
            // URLEncoder turns a space into '+' and '&' into "%26", so a value such as "x&y"
            // cannot split its pair.
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        URL url = new URL(context.getString(R.string.house_ads_server));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Enabling output makes HttpURLConnection send the request as a POST instead of the
            // default GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // The body is fully written before the reply is requested, and getInputStream throws
            // an IOException on an error status such as 404.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, and only the counted bytes of each chunk
            // are copied.
            for (int read; (read = in.read(buffer)) != -1;)
                reply.write(buffer, 0, read);
            // Decoding happens after all bytes are collected, so a multi-byte character split
            // across two 4096-byte reads stays intact.
            return reply.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
