// Stands in for the user-agreement server: on the stand-in server, the latest agreement's JSON (the COMPACT_URL setting) and its text in Base64.
package com.netease.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class AgreementServer {
    public static final String PATH = "/protocol/latest.json";
    public static final String TEXT_PATH = "/protocol/text/";

    /** The agreement's id (VersionId.Id); publish() raises its version. */
    private static final int ID = 1;

    private final StandInServer server;
    private int version;
    private String text;

    private AgreementServer(StandInServer server) {
        this.server = server;
        server.on(PATH, this::latest);
        StringBuilder html = new StringBuilder("<p><b><a href=\"").append(server.url()).append("/protocol/terms\">Terms of Service</a></b></p>");
        for (int i = 1; i <= 12; i++) {
            html.append("<p>").append(i).append(". These terms apply to the game, the account you play with and everything you buy in it.</p>");
        }
        publish(html.toString());
    }

    /** Serves the agreement on this stand-in server. */
    public static AgreementServer on(StandInServer server) {
        return new AgreementServer(server);
    }

    /** What COMPACT_URL is set to. */
    public String url() {
        return server.url() + PATH;
    }

    /** Makes this text the next version of the agreement; its Base64 is the text path's raw body (clearOverrides drops it). */
    public synchronized void publish(String html) {
        version++;
        text = html;
        server.answerRaw(TEXT_PATH + ID + "-" + version, Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
    }

    // GET PATH: the latest version, its dialog strings, where its text is and the text's MD5
    private synchronized JSONObject latest(StandInServer.Request r) throws JSONException {
        JSONObject i18n = new JSONObject().put("unisdk_protocol_title", "Terms of Service").put("unisdk_protocol_confirm", "Close")
                .put("unisdk_protocol_accept", "Agree").put("unisdk_protocol_reject", "Disagree");
        return new JSONObject().put("VersionId", new JSONObject().put("Id", ID)).put("Id", version).put("i18n", i18n)
                .put("FullTextBase64HttpsUrl", server.url() + TEXT_PATH + ID + "-" + version).put("Hash", md5(text));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
