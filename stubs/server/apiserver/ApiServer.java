// ApiServer: a stand-in for the app's API server (server.api.url and server.content.url of
// src/main/assets/config.properties), for tests and local runs. JDK only, state kept in memory.
// Start: java stubs/server/apiserver/ApiServer.java <port> <content-folder> [<server credentials user:password>]
// It answers the app's requests under /api/, serves the content folder under /contents/ and the
// uploaded avatars under /uploads/, on 127.0.0.1 only.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    // Error codes of the app's APIHelper.ERRORS; 9001 is the app's "unknown" code, used for bad
    // or missing parameters.
    private static final String EMAIL_REPEATED = "105";
    private static final String UNAUTHORIZED = "401";
    private static final String CODE_NOT_VALID = "104";
    private static final String ENTITY_NOT_FOUND = "103";
    private static final String ALREADY_PURCHASED = "201";
    private static final String PROMO_CODE_ALREADY_USED = "202";
    private static final String BAD_PARAMETER = "9001";

    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** A provider identity linked to a user, as AuthorizationParser reads it. */
    public record Identity(String provider, String uid, String token, String tokenSecret) {
    }

    /** An event; contentId is null for time spent outside the app, feelings null when not sent. */
    public record Event(int id, Integer contentId, int duration, boolean causesContentCompletion,
                        Integer preFeeling, Integer postFeeling) {
    }

    /** A copy of a user's record, for tests. */
    public record UserInfo(int id, String email, String password, String apiKey, String name, String surname,
                           String gender, String dateOfBirth, String imageUrl, boolean hasPurchasedRemPack,
                           String promoCode, List<Identity> identities, List<Event> events) {
    }

    private static final class Account {
        final int id;
        final String createdAt = LocalDate.now().toString();
        final Map<String, Identity> identities = new LinkedHashMap<>();
        final List<Event> events = new ArrayList<>();
        String email, password, apiKey, name, surname, gender, dateOfBirth;
        /** Path of the avatar under the server root, e.g. "uploads/1-1.jpg". */
        String image;
        /** The promo code this user redeemed; it is what gives the pack. */
        String promoCode;
        String resetCode;

        Account(int id) {
            this.id = id;
        }
    }

    private record Upload(String contentType, byte[] data) {
    }

    private record Request(Map<String, String> params, Map<String, Upload> files) {
        String get(String name) {
            return params.get(name);
        }

        boolean has(String name) {
            String value = params.get(name);
            return value != null && !value.isEmpty();
        }
    }

    /** An error answer: HTTP status and the app's error code. */
    private static final class ApiException extends Exception {
        final int status;
        final String code;

        ApiException(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final File mContentDir;
    private final String mCredentials;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Integer, Account> mAccounts = new LinkedHashMap<>();
    private final Set<String> mPromoCodes = new HashSet<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private int mNextUserId = 1;
    private int mNextEventId = 1;
    private int mNextUploadId = 1;

    private ApiServer(int port, File contentDir, String credentials) throws IOException {
        mContentDir = contentDir;
        mCredentials = credentials;
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mHttp.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mExecutor);
    }

    /** Starts a server with no server credentials: the Authorization header is not checked. */
    public static ApiServer start(int port, File contentDir) throws IOException {
        return start(port, contentDir, null);
    }

    /**
     * Starts a server. When credentials ("user:password", the app's server.credentials) are given,
     * every /api/ call must carry the Basic Authorization header the app builds from them.
     */
    public static ApiServer start(int port, File contentDir, String credentials) throws IOException {
        ApiServer server = new ApiServer(port, contentDir, credentials);
        server.mHttp.start();
        log("listening on http://127.0.0.1:" + server.getPort() + "/ (contents from " + contentDir + ")");
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/apiserver/ApiServer.java <port> <content-folder> [<user:password>]");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /** For tests only: puts a code in the promo-code table, which nothing else fills. */
    public synchronized void addPromoCode(String code) {
        mPromoCodes.add(code);
    }

    /** For tests: a copy of the user with that e-mail, or null. */
    public synchronized UserInfo findUserByEmail(String email) {
        Account a = accountByEmail(email);
        if (a == null) {
            return null;
        }
        return new UserInfo(a.id, a.email, a.password, a.apiKey, a.name, a.surname, a.gender, a.dateOfBirth,
                a.image, hasPack(a), a.promoCode, List.copyOf(a.identities.values()), List.copyOf(a.events));
    }

    /** For tests: the password reset code last issued to that e-mail and not used yet, or null. */
    public synchronized String getPasswordResetCode(String email) {
        Account a = accountByEmail(email);
        return a == null ? null : a.resetCode;
    }

    //region HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Collapse "//" so that both "base/" + "uploads/..." and "base/" + "/uploads/..." work
            // (a request target starting with "//" is read by URI as an authority).
            URI uri = ex.getRequestURI();
            String path = ((uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "")
                    + uri.getPath()).replaceAll("/{2,}", "/");
            if (path.startsWith("/api/")) {
                answerApi(ex, path.substring("/api/".length()));
            } else if (path.startsWith("/contents/")) {
                serveContent(ex, path.substring("/contents/".length()));
            } else if (path.startsWith("/uploads/")) {
                serveUpload(ex, path.substring("/uploads/".length()));
            } else if (path.equals("/")) {
                send(ex, 200, "text/plain; charset=utf-8", "ApiServer".getBytes(StandardCharsets.UTF_8));
            } else {
                sendNotFound(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    errorJson(BAD_PARAMETER, String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void answerApi(HttpExchange ex, String route) throws IOException {
        int status = 200;
        String body;
        try {
            checkCredentials(ex);
            Request request = readRequest(ex);
            synchronized (this) {
                body = route(route, request);
            }
        } catch (ApiException e) {
            status = e.status;
            body = errorJson(e.code, e.getMessage());
        }
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void checkCredentials(HttpExchange ex) throws ApiException {
        if (mCredentials == null || mCredentials.isEmpty()) {
            return;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString(mCredentials.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            throw new ApiException(401, UNAUTHORIZED, "Wrong or missing server credentials");
        }
    }

    private void serveContent(HttpExchange ex, String name) throws IOException {
        File file = new File(mContentDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || !file.isFile()) {
            sendNotFound(ex);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        long length = file.length();
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> 200 (" + length + " bytes)");
    }

    private void serveUpload(HttpExchange ex, String name) throws IOException {
        Upload upload;
        synchronized (this) {
            upload = mUploads.get("uploads/" + name);
        }
        if (upload == null) {
            sendNotFound(ex);
            return;
        }
        String type = upload.contentType() == null || upload.contentType().equals("image/jpg")
                ? "image/jpeg" : upload.contentType();
        send(ex, 200, type, upload.data());
    }

    private void sendNotFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
    }

    private static void log(String line) {
        System.out.println("ApiServer: " + line);
    }

    /** Query parameters, then the form-encoded or multipart body (the app's okhttp bodies). */
    private static Request readRequest(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        Map<String, Upload> files = new HashMap<>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && body.length > 0) {
            String lower = type.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
            } else if (lower.startsWith("multipart/")) {
                // okhttp's MultipartBuilder sends multipart/mixed unless told otherwise; the parts
                // carry form-data dispositions either way.
                parseMultipart(body, boundaryOf(type), params, files);
            }
        }
        return new Request(params, files);
    }

    private static void parseUrlEncoded(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, Upload> files) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--boundary--" closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next - 2;
            int headerEnd = indexOf(body, headersEnd, start);
            if (headerEnd >= 0 && headerEnd + 4 <= end) {
                String name = null;
                String fileName = null;
                String partType = null;
                for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    String header = line.substring(0, colon).trim().toLowerCase();
                    String value = line.substring(colon + 1).trim();
                    if (header.equals("content-disposition")) {
                        Matcher m = PART_NAME.matcher(value);
                        name = m.find() ? m.group(1) : null;
                        Matcher f = PART_FILE_NAME.matcher(value);
                        fileName = f.find() ? f.group(1) : null;
                    } else if (header.equals("content-type")) {
                        partType = value;
                    }
                }
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, new Upload(partType, content));
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    //endregion

    //region API

    private String route(String route, Request r) throws ApiException {
        switch (route) {
            case "users/create":
                return createUser(r);
            case "users/login":
                return login(r);
            case "users/login_with_api_key":
                return userJson(authenticated(r), true);
            case "users/login_with_identity":
                return loginWithIdentity(r);
            case "users/show":
                return showUser(r);
            case "users/update":
                return updateUser(r);
            case "users/delete":
                return deleteUser(r);
            case "users/request_password_reset_instructions":
                return requestPasswordReset(r);
            case "users/reset_password":
                return resetPassword(r);
            case "identities/create":
                return createIdentity(r);
            case "identities/delete":
                return deleteIdentity(r);
            case "events/create":
                return createEvent(r);
            case "contents/search":
                return searchContents(r);
            case "purchases/create":
                return createPurchase(r);
            case "purchases/delete":
                // purchases/create refuses every token, so no purchase is ever recorded and there is
                // none to remove: the user is answered as it is.
                return userJson(authenticated(r), true);
            case "promo_code_usages/create":
                return usePromoCode(r);
            case "promo_code_usages/delete":
                return deletePromoCodeUsage(r);
            default:
                throw new ApiException(404, ENTITY_NOT_FOUND, "Unknown API call: " + route);
        }
    }

    private String createUser(Request r) throws ApiException {
        String email = required(r, "email");
        String password = required(r, "password");
        if (accountByEmail(email) != null) {
            throw new ApiException(409, EMAIL_REPEATED, "E-mail already registered");
        }
        Identity identity = null;
        if (r.has("provider_name") && r.has("provider_uid") && r.has("provider_token")) {
            identity = newIdentity(r);
            if (accountByIdentity(identity.provider(), identity.uid()) != null) {
                throw new ApiException(409, EMAIL_REPEATED, "Identity already linked to another user");
            }
        }
        Account a = new Account(mNextUserId++);
        a.email = email;
        a.password = password;
        a.apiKey = newApiKey();
        a.name = r.get("name");
        a.surname = r.get("surname");
        a.gender = r.get("gender");
        a.dateOfBirth = r.get("date_of_birth");
        if (identity != null) {
            a.identities.put(identity.provider(), identity);
        }
        mAccounts.put(a.id, a);
        return userJson(a, true);
    }

    private String login(Request r) throws ApiException {
        Account a = accountByEmail(required(r, "email"));
        if (a == null || !a.password.equals(r.get("password"))) {
            throw new ApiException(401, UNAUTHORIZED, "Wrong e-mail or password");
        }
        return userJson(a, true);
    }

    private String loginWithIdentity(Request r) throws ApiException {
        String provider = required(r, "provider_name");
        Account a = accountByIdentity(provider, required(r, "provider_uid"));
        if (a == null) {
            throw new ApiException(404, ENTITY_NOT_FOUND, "No user has this identity");
        }
        // The provider gives a new token on each sign-in: keep the last one.
        if (r.has("provider_token")) {
            a.identities.put(provider, newIdentity(r));
        }
        return userJson(a, true);
    }

    private String showUser(Request r) throws ApiException {
        Account me = authenticated(r);
        Account a = mAccounts.get(intParam(r, "id"));
        if (a == null) {
            throw new ApiException(404, ENTITY_NOT_FOUND, "User not found");
        }
        return userJson(a, a == me);
    }

    /** Either a password change (old_password, new_password) or the multipart profile fields. */
    private String updateUser(Request r) throws ApiException {
        Account me = authenticated(r);
        if (r.params().containsKey("old_password") || r.params().containsKey("new_password")) {
            String newPassword = required(r, "new_password");
            if (!me.password.equals(r.get("old_password"))) {
                throw new ApiException(401, UNAUTHORIZED, "Wrong password");
            }
            me.password = newPassword;
            return userJson(me, true);
        }
        if (r.params().containsKey("name")) {
            me.name = r.get("name");
        }
        if (r.params().containsKey("surname")) {
            me.surname = r.get("surname");
        }
        if (r.params().containsKey("date_of_birth")) {
            me.dateOfBirth = r.get("date_of_birth");
        }
        if (r.params().containsKey("gender")) {
            me.gender = r.get("gender");
        }
        Upload image = r.files().get("image");
        if (image != null) {
            if (me.image != null) {
                mUploads.remove(me.image);
            }
            me.image = "uploads/" + me.id + "-" + mNextUploadId++ + ".jpg";
            mUploads.put(me.image, image);
        }
        return userJson(me, true);
    }

    private String deleteUser(Request r) throws ApiException {
        Account me = authenticated(r);
        mAccounts.remove(me.id);
        if (me.image != null) {
            mUploads.remove(me.image);
        }
        return userJson(me, true);
    }

    /** There is no mail here: the code goes to the server's log (and to getPasswordResetCode). */
    private String requestPasswordReset(Request r) throws ApiException {
        String email = required(r, "email");
        Account a = accountByEmail(email);
        if (a == null) {
            throw new ApiException(404, ENTITY_NOT_FOUND, "No user has this e-mail");
        }
        a.resetCode = String.format("%06d", mRandom.nextInt(1_000_000));
        log("password reset code for " + email + ": " + a.resetCode);
        return "{}";
    }

    private String resetPassword(Request r) throws ApiException {
        Account a = accountByEmail(required(r, "email"));
        String password = required(r, "password");
        if (a == null) {
            throw new ApiException(404, ENTITY_NOT_FOUND, "No user has this e-mail");
        }
        if (a.resetCode == null || !a.resetCode.equals(r.get("code"))) {
            throw new ApiException(422, CODE_NOT_VALID, "Code not valid");
        }
        a.password = password;
        a.resetCode = null;
        return "{}";
    }

    private String createIdentity(Request r) throws ApiException {
        Account me = authenticated(r);
        required(r, "provider_name");
        required(r, "provider_uid");
        required(r, "provider_token");
        Identity identity = newIdentity(r);
        Account owner = accountByIdentity(identity.provider(), identity.uid());
        if (owner != null && owner != me) {
            throw new ApiException(409, EMAIL_REPEATED, "Identity already linked to another user");
        }
        me.identities.put(identity.provider(), identity);
        return userJson(me, true);
    }

    private String deleteIdentity(Request r) throws ApiException {
        Account me = authenticated(r);
        if (me.identities.remove(required(r, "provider_name")) == null) {
            throw new ApiException(404, ENTITY_NOT_FOUND, "No such identity");
        }
        return userJson(me, true);
    }

    /** With content_id: an event of that content; with only a duration: time outside the app. */
    private String createEvent(Request r) throws ApiException {
        Account me = authenticated(r);
        int duration = intParam(r, "duration");
        Integer contentId = r.has("content_id") ? intParam(r, "content_id") : null;
        Integer preFeeling = r.has("pre_feeling") ? intParam(r, "pre_feeling") : null;
        Integer postFeeling = r.has("post_feeling") ? intParam(r, "post_feeling") : null;
        Event event = new Event(mNextEventId++, contentId, duration,
                contentId != null && "true".equals(r.get("causes_content_completion")), preFeeling, postFeeling);
        me.events.add(event);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", event.id());
        json.put("content_id", event.contentId());
        json.put("duration", event.duration());
        json.put("causes_content_completion", event.causesContentCompletion());
        json.put("pre_feeling", event.preFeeling());
        json.put("post_feeling", event.postFeeling());
        return json(Map.of("event", json));
    }

    /**
     * One entry per content the user has events for (time summed, sessions counted, completed once
     * any event completed it), then one with a null id for the time spent outside the app.
     */
    private String searchContents(Request r) throws ApiException {
        Account me = authenticated(r);
        Map<Integer, Map<String, Object>> byContent = new LinkedHashMap<>();
        long outside = 0;
        int outsideCount = 0;
        for (Event e : me.events) {
            if (e.contentId() == null) {
                outside += e.duration();
                outsideCount++;
                continue;
            }
            Map<String, Object> entry = byContent.computeIfAbsent(e.contentId(), id -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", id);
                m.put("dedicated_time", 0L);
                m.put("sessions_count", 0);
                m.put("completed", false);
                return m;
            });
            entry.put("dedicated_time", (Long) entry.get("dedicated_time") + e.duration());
            entry.put("sessions_count", (Integer) entry.get("sessions_count") + 1);
            entry.put("completed", (Boolean) entry.get("completed") || e.causesContentCompletion());
        }
        List<Object> contents = new ArrayList<>(byContent.values());
        Map<String, Object> outsideEntry = new LinkedHashMap<>();
        outsideEntry.put("id", null);
        outsideEntry.put("dedicated_time", outside);
        outsideEntry.put("sessions_count", outsideCount);
        outsideEntry.put("completed", false);
        contents.add(outsideEntry);
        return json(Map.of("contents", contents));
    }

    /** A Play purchase token cannot be verified here, so the store answers unpaid: refused. */
    private String createPurchase(Request r) throws ApiException {
        Account me = authenticated(r);
        required(r, "android_purchase_token");
        if (hasPack(me)) {
            throw new ApiException(409, ALREADY_PURCHASED, "The pack is already purchased");
        }
        throw new ApiException(402, CODE_NOT_VALID, "The purchase could not be verified with the store");
    }

    private String usePromoCode(Request r) throws ApiException {
        Account me = authenticated(r);
        String code = required(r, "code");
        if (!mPromoCodes.contains(code)) {
            throw new ApiException(404, ENTITY_NOT_FOUND, "Unknown promo code");
        }
        if (code.equals(me.promoCode)) {
            throw new ApiException(409, PROMO_CODE_ALREADY_USED, "Promo code already used");
        }
        if (hasPack(me)) {
            throw new ApiException(409, ALREADY_PURCHASED, "The pack is already purchased");
        }
        me.promoCode = code;
        return userJson(me, true);
    }

    private String deletePromoCodeUsage(Request r) throws ApiException {
        Account me = authenticated(r);
        me.promoCode = null;
        return userJson(me, true);
    }

    //endregion

    //region helpers

    private Account authenticated(Request r) throws ApiException {
        String apiKey = r.get("api_key");
        if (apiKey != null) {
            for (Account a : mAccounts.values()) {
                if (apiKey.equals(a.apiKey)) {
                    return a;
                }
            }
        }
        throw new ApiException(401, UNAUTHORIZED, "Unknown or missing api_key");
    }

    private Account accountByEmail(String email) {
        for (Account a : mAccounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private Account accountByIdentity(String provider, String uid) {
        for (Account a : mAccounts.values()) {
            Identity identity = a.identities.get(provider);
            if (identity != null && identity.uid().equals(uid)) {
                return a;
            }
        }
        return null;
    }

    private static boolean hasPack(Account a) {
        return a.promoCode != null;
    }

    private static Identity newIdentity(Request r) {
        String secret = r.get("provider_token_secret");
        return new Identity(r.get("provider_name"), r.get("provider_uid"), r.get("provider_token"),
                secret == null ? "" : secret);
    }

    private String newApiKey() {
        byte[] bytes = new byte[20];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String required(Request r, String name) throws ApiException {
        if (!r.has(name)) {
            throw new ApiException(400, BAD_PARAMETER, "Missing parameter: " + name);
        }
        return r.get(name);
    }

    private static int intParam(Request r, String name) throws ApiException {
        try {
            return Integer.parseInt(required(r, name).trim());
        } catch (NumberFormatException e) {
            throw new ApiException(400, BAD_PARAMETER, "Not a number: " + name);
        }
    }

    /**
     * The user as UserParser reads it. Strings are never null (the app reads a JSON null as the
     * text "null"); image_url and image_thumb_url are paths the app puts after server.url.https.
     * E-mail, api_key and identities are shown only to the user itself.
     */
    private static String userJson(Account a, boolean self) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", a.id);
        if (self) {
            user.put("email", a.email);
            user.put("api_key", a.apiKey);
        }
        user.put("name", text(a.name));
        user.put("surname", text(a.surname));
        user.put("gender", text(a.gender));
        user.put("date_of_birth", text(a.dateOfBirth));
        user.put("image_url", a.image);
        user.put("image_thumb_url", a.image);
        user.put("created_at", a.createdAt);
        user.put("has_purchased_rem_pack", hasPack(a));
        if (self) {
            List<Object> identities = new ArrayList<>();
            for (Identity i : a.identities.values()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("provider", i.provider());
                m.put("uid", i.uid());
                m.put("token", text(i.token()));
                m.put("token_secret", text(i.tokenSecret()));
                identities.add(m);
            }
            user.put("identities", identities);
        }
        return json(Map.of("user", user));
    }

    private static String errorJson(String code, String message) {
        Map<String, Object> exception = new LinkedHashMap<>();
        exception.put("code", code);
        exception.put("message", message);
        return json(Map.of("exception", exception));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map<?, ?> map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof List<?> list) {
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                writeJson(sb, list.get(i));
            }
            sb.append(']');
        } else {
            String s = value.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            sb.append('"');
        }
    }

    //endregion
}
