/*
 * Finds the icon URL for a web page. getIconUrl first requests /favicon.ico at the host root with
 * short timeouts, and accepts it only if the reply is a 200 with an image content type. If that
 * gives nothing or throws, it loads the page with Jsoup and reads the icon link from the head.
 * Each lookup returns an empty string when it finds nothing. getUrls and main collect www host
 * URLs from one page and run the lookup on each.
 */
package com.bm.framework.util.icon;

import com.bm.framework.util.httpclient.RestTemplateUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class IconUtils {

    private static final Logger log = LoggerFactory.getLogger(IconUtils.class);

    /**
     * Returns the root icon URL, else the head icon URL, else an empty string, and logs the
     * elapsed milliseconds. Any exception from the root probe, such as a bad URL, a timeout or an
     * error status, moves control to the head lookup.
     */
    public static String getIconUrl(String urlString) {
        log.info("getIconUrlFrom {}", urlString);
        long startTime = System.currentTimeMillis();
        String favImage = "";
        try {
            favImage = getIconFromRoot(urlString);
            if (StringUtils.isBlank(favImage)) {
                favImage = getIconFromHeader(urlString);
            }
        } catch (Exception e) {
            log.info("服务器根目录不存在icon图标 {}, 尝试爬取header标签", e.getMessage());
            favImage = getIconFromHeader(urlString);
        }

        long endTime = System.currentTimeMillis();
        log.info("耗时：" + (endTime - startTime) + "ms");

        return favImage;
    }

    private static String getIconFromRoot(String urlString) throws MalformedURLException {
        String favImage = "";
        // 获取根目录 /favicon.ico
        URL url = new URL(urlString);
        String imgUrl = new URL(url, "/favicon.ico").toString();
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        // The connect phase waits up to 2000 ms and each read up to 500 ms, so a slow server fails
        // here and the head lookup runs instead.
        clientHttpRequestFactory.setConnectTimeout(2000);
        clientHttpRequestFactory.setReadTimeout(500);

        CloseableHttpClient httpClient = HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).build();
        clientHttpRequestFactory.setHttpClient(httpClient);

        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(clientHttpRequestFactory);
        ResponseEntity<String> stringResponseEntity;
        try {
            // RestTemplate's default error handler throws on 4xx and 5xx, so only non-error
            // replies reach the checks below. The body is read into the String before this
            // returns, which is why the client can be closed straight after.
            stringResponseEntity = restTemplate.getForEntity(imgUrl, String.class);
        } finally {
            HttpClientUtils.closeQuietly(httpClient);
        }

        MediaType contentType = stringResponseEntity.getHeaders().getContentType();
        HttpStatus statusCode = stringResponseEntity.getStatusCode();
        // A 200 with a type such as image/x-icon is accepted. A 200 HTML page is not. A reply with
        // no Content-Type throws here, and getIconUrl then falls back to the head.
        if (statusCode.equals(HttpStatus.OK) && contentType.toString().startsWith("image")) {
            favImage = imgUrl;
        }
        return favImage;
    }

    private static String getIconFromHeader(String urlString) {
        String favImage = "";
        Connection connect = Jsoup.connect(urlString)
                .timeout(2000)
                .userAgent("Mozilla/5.0")
                .followRedirects(true);

        connect.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3");
        connect.header("Accept-Encoding", "gzip, deflate, sdch");
        connect.header("Accept-Language", "zh-CN,zh;q=0.9");
        // Jsoup's header() replaces the short user agent set above, so this browser-like string is
        // the one sent.
        connect.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko)" +
                " Chrome/55.0.2883.87 Safari/537.36");

        try {
            Document document = connect.get();
            // Tries, in order, link rel=icon, then rel="shortcut icon", then meta itemprop=image.
            // Each selector compares the whole rel value.
            Element element = document.head().select("link[rel=icon]").first();
            if (Objects.isNull(element)) {
                element = document.head().select("link[rel=shortcut icon]").first();
            }
            if (element == null) {
                element = document.head().select("meta[itemprop=image]").first();
                if (element != null) {
                    favImage = element.attr("abs:content");
                }
            } else {
                // The abs: prefix resolves a relative href such as /img/fav.png against the page
                // address. It gives an empty string if no absolute URL can be made.
                favImage = element.attr("abs:href");
            }
        } catch (IOException e) {
            // Timeouts and HTTP error statuses arrive as IOException and end here with an empty
            // result. Other runtime exceptions reach the caller.
            log.info("获取header icon 失败 {}", e.getMessage());
        }

        return favImage;
    }

    private static Set<String> getUrls(String urlString) {
        Set<String> urlSet = new HashSet<>();
        // 从HTML标签中解析URL
        String pattern = "(http|https)://www\\..+?\\.(aero|arpa|biz|com|coop|edu|gov|info|int|jobs|mil|museum|name|nato|net|org|pro|travel|[a-z]{2})";
        Pattern p = Pattern.compile(pattern);
        ResponseEntity<String> stringResponseEntity = RestTemplateUtils.get(urlString, String.class);
        Matcher matcher = p.matcher(stringResponseEntity.getBody());
        while (matcher.find()) {
            urlSet.add(matcher.group());
        }
        return urlSet;
    }

    public static void main(String[] args) {
        Set<String> urls = getUrls("http://www.hao123.com");
        for (String url : urls) {
            try {
                System.out.println("ICON:" + IconUtils.getIconUrl(url));
            } catch (Exception e) {

            }
        }
    }
}
