/*
 * Serializable holder for a question's title, content text and resource URL.
 */
package com.quavatra.anquanqi.model;

import java.io.Serializable;

public class AppQuestionModel implements Serializable {
    public String title;
    public String content;
    public String resourse_url;
}
