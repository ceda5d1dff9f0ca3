/*
 * Downloads one page of a topic listing as UTF-8 HTML and turns it into BaguaEntity items with
 * url, title and contentImg set. requestWeixin builds the page URL from the catalog id and page
 * number, joins the response lines and passes the text to parserWeixinTopicHtmlSource. The parser
 * walks the matched divs in order: a "list-txt" div starts a new entity, and a later "pic" div
 * adds its image to the most recent entity. The order of divs in the page is therefore what pairs
 * each image with its title.
 */
package com.quavatra.anquanqi.net;

import android.text.TextUtils;

import com.quavatra.anquanqi.model.BaguaEntity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

/**
 * 微信推荐杂志
 */
public class WeixinServer {


    /**
     * 请求一个主题的微信资源
     */
    public static List<BaguaEntity> requestWeixin(int catalogId, int page) {
        // Stays null on an empty body or any failure. An empty list means instead that the page
        // parsed but held no items.
        List<BaguaEntity> result = null;
        try {
            URL url = new URL("http://weixin.sogou.com/wapindex/wap/0612/wap_" + catalogId + "/" + page + ".html");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream input = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
            StringBuilder html = new StringBuilder();
            String s;
            // readLine strips line breaks, so the joined HTML is a single line.
            while ((s = reader.readLine()) != null) {
                html.append(s);
            }

            if (!TextUtils.isEmpty(html.toString()))
                result = parserWeixinTopicHtmlSource(html.toString());

            input.close();
            reader.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * 解析html
     */
    private static List<BaguaEntity> parserWeixinTopicHtmlSource(String html) {
        Parser parser;
        TagNameFilter divFilter;
        NodeList divTagNodeList, titleDivList, imgList, urlList;
        BaguaEntity entity;
        List<BaguaEntity> result = new ArrayList<BaguaEntity>();

        try {
            parser = new Parser(html);
            divFilter = new TagNameFilter("div");
            divTagNodeList = parser.extractAllNodesThatMatch(divFilter);
            if (divTagNodeList != null && divTagNodeList.size() > 0) {
                for (int i = 0; i < divTagNodeList.size(); i++) {

                    String s = divTagNodeList.elementAt(i).toHtml();

                    if (s.startsWith("<div class=\"list-txt\"")) {
                        entity = new BaguaEntity();
                        // The entity is added before its fields are filled, so it stays in the
                        // result even if the link or title extraction below finds nothing.
                        result.add(entity);

                        parser = new Parser(s);
//                      <a  id="m_33Mrnbjir6wU9HkYtH0_vy4tqls6EUNYu_yJX0LkRzUK_01" target_url=https://mp.weixin.qq.com/... href="https://mp.weixin.qq.com/s?timestamp....." uigs="article_title_91" target="_blank">....</a>
                        urlList = parser.extractAllNodesThatMatch(new TagNameFilter("a"));
                        // Requires at least two anchors but reads the first. url becomes the text
                        // from index 9 of that anchor's HTML up to the next double quote.
                        if (urlList != null && urlList.size() > 1) {
                            String a = urlList.elementAt(0).toHtml();
                            entity.url = a.substring(9, a.length());
                            entity.url = entity.url.substring(0, entity.url.indexOf("\""));
                        }

//                      <div class="title-box"><span>....</span>...
                        divFilter = new TagNameFilter("div");
                        // reset rewinds the parser over the same list-txt div so it can be scanned
                        // again for nested divs; the match at index 1 is taken as the title.
                        parser.reset();
                        titleDivList = parser.extractAllNodesThatMatch(divFilter);
                        if (titleDivList != null && titleDivList.size() > 1) {
                            String span = titleDivList.elementAt(1).toHtml();
                            // The title runs from index 5 of that div's HTML up to its first
                            // "</div>", so inner markup such as the span tag stays in the text.
                            entity.title = span.substring(5, span.indexOf("</div>"));
                        }

                    } else if (s.startsWith("<div class=\"pic\">") && result.size() > 0) {
                        entity = result.get(result.size() - 1);
//                      <img class="origin-img" id="" src=https://mmbiz.qpic.cn/...  onload=''/>
                        imgList = new Parser(s).extractAllNodesThatMatch(new TagNameFilter("img"));
                        if (imgList != null && imgList.size() > 0) {
                            String img = imgList.elementAt(0).toHtml();
                            // contentImg runs from index 10 of the img tag to two characters
                            // before "onload=". A tag without onload makes indexOf return -1,
                            // substring throws, and parsing stops with the items found so far.
                            entity.contentImg = img.substring(10, img.indexOf("onload=") - 2);
                        }
                    }
                }
            }
        } catch (ParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }
}
