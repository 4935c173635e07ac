/*
 * Percent-encodes and decodes object keys for use in request URLs.
 */
package com.taltevik.jss.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class JssKeyUtil {
    /**
     * Moves URLEncoder's form encoding toward path-style encoding: space becomes %20, * becomes
     * %2A, and ~ and / stay literal so key segments remain path separators. A literal + in the key
     * is already %2B and is unaffected. Example: "a b/c*~" becomes "a%20b/c%2A~". A null key
     * yields an empty string.
     */
    public static String urlEncode(String objectKey, String charsetName){
        if(objectKey == null){
            return "";
        }else{
            try {
                objectKey = URLEncoder.encode(objectKey, charsetName);
                objectKey = objectKey.replace("+","%20");
                objectKey = objectKey.replace("*","%2A");
                objectKey = objectKey.replace("%7E","~");
                objectKey = objectKey.replace("%2F","/");
                return objectKey;
            } catch (UnsupportedEncodingException e) {
                // objectKey still holds the unencoded input here, because encode threw before the
                // assignment.
                throw new IllegalArgumentException("URLEncoder failed to encode uri, value["+objectKey+"],encoding["+charsetName+"]");
            }
        }

    }
    public static String urlDecode(String objectKey, String charsetName){
        String str = objectKey;
        // Null, empty or whitespace-only input is returned unchanged. Otherwise decoding also
        // turns + into a space.
        if(StringUtils.isBlank(objectKey)){
            return str;
        }
        try {
            str = URLDecoder.decode(objectKey, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("URLEncoder failed to decode url, value["+objectKey+"],encoding["+charsetName+"]");

        }
        return str;
    }
}
