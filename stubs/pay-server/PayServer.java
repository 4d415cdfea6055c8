// Stand-in for the pay server (https://api.payments.example), which can't be reached here. JDK only:
//   java stubs/pay-server/PayServer.java PORT
// /alipay/appPay?product=P answers an Alipay order string and /wechatPay/nonceStr?product=P the
// WeChatNonce JSON, each made anew from the product with a fresh nonce and time and signed with a
// SHA-256 hash. It logs each request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.UUID;
import java.util.function.Function;

public class PayServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/alipay/appPay", exchange -> answer(exchange, PayServer::alipayOrder));
        server.createContext("/wechatPay/nonceStr", exchange -> answer(exchange, PayServer::wechatNonce));
        server.start();
        System.out.println("pay server on http://127.0.0.1:" + port);
    }

    static void answer(HttpExchange exchange, Function<String, String> order) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String product = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("product=")) product = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
        }
        byte[] body = (product == null ? "missing product" : order.apply(product)).getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + new String(body, StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(product == null ? 400 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Signs with a plain hex SHA-256 of the string, whereas Alipay checks an RSA2 signature named
     * by sign_type, so Alipay would not accept this order.
     */
    static String alipayOrder(String product) {
        String content = "{\"out_trade_no\":\"" + nonce() + "\",\"subject\":\"" + product.replace("\"", "'") + "\"}";
        String unsigned = "app_id=seagull&biz_content=" + encode(content)
                + "&method=alipay.trade.app.pay&timestamp=" + Instant.now().getEpochSecond();
        return unsigned + "&sign=" + sha256(unsigned);
    }

    static String wechatNonce(String product) {
        String nonce = nonce();
        String timeStamp = String.valueOf(Instant.now().getEpochSecond());
        String prepayId = "wx" + sha256(product + nonce).substring(0, 30);
        // A hex SHA-256 over three fields, not the RSA or keyed signature that WeChat Pay checks
        // for a PayReq.
        String paySign = sha256("prepayId=" + prepayId + "&nonceStr=" + nonce + "&timeStamp=" + timeStamp);
        return "{\"prepayId\":\"" + prepayId + "\",\"nonceStr\":\"" + nonce + "\",\"timeStamp\":\"" + timeStamp
                + "\",\"paySign\":\"" + paySign + "\"}";
    }

    static String nonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
