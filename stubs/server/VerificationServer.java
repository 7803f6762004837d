/*
 * Stand-in for the document verification server the app uploads its captures to. That server can't
 * be had here, so this small plain-JDK HTTP server (com.sun.net.httpserver, no other libraries)
 * takes its place. It keeps everything in memory and answers only from what was uploaded: nothing
 * in its answers is canned.
 *
 * Start:  java stubs/server/VerificationServer.java <port>
 * It listens on 127.0.0.1 only and prints "listening on 127.0.0.1:<port>" once it does (port 0
 * picks a free port, and the printed line names it). Point the app's "serverurl" setting at
 * http://127.0.0.1:<port>/ .
 *
 * Calls (each one needs HTTP Basic auth; any non-empty user and password are accepted, else 401):
 *   POST .../inspectionjob       body {"frontImage", "backImage", "faceImage", "rfidFaceImage" (base64
 *                                JPEG or ""), "mrz", "documentNumber", "dateOfBirth", "dateOfExpiry",
 *                                "verification" (boolean), "payload"}; stores the job and its images,
 *                                answers 201 {"_id", "status": 0, "approvalState": {"short": "hold"}}.
 *   GET  .../inspectionjob/{id}  the first GET processes the job (status 128) and every GET answers
 *                                200 with the full job JSON; 404 for an unknown id.
 *   GET  .../inspectionimage/{id} 200 {"base64Content": ...}; 404 for an unknown id.
 *   Anything else: 404.
 *
 * Processing parses the uploaded MRZ: TD1 (3 x 30), TD2 (2 x 36), TD3 (2 x 44) and the one-line
 * driving licence form (1 x 30 starting with "D": type 0-1, issuing state 2-4, number 5-13, and at
 * 29 a check digit over characters 0-28). Each check digit is recomputed with the ICAO 9303 rule
 * (weights 7-3-1; digits count as themselves, A-Z as 10-35, '<' as 0).
 *
 * Verdict rule (approvalState.short):
 *   "hold"     when no MRZ was uploaded or its layout is none of the above;
 *   "rejected" when any MRZ check digit fails, or the MRZ date of expiry lies before today;
 *   "approved" otherwise (every check digit holds and the document has not expired).
 * riskValue / overallriskvalue = percentage of the checks that did not pass (100 when no check ran).
 * The face images and the chip data are passed on as uploaded, beside the holder's portrait cut from
 * the front image's portrait zone (holder_image); no face comparison or liveness check is made
 * (livenessState.short is "unchecked").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class VerificationServer {

    static final Map<String, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    static final Map<String, Map<String, Object>> uploads = new ConcurrentHashMap<>();
    static final Map<String, String> images = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", VerificationServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) {
        try {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"verification\"");
                send(ex, 401, message("user and password required"));
                return;
            }
            String method = ex.getRequestMethod();
            String[] seg = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            String last = seg[seg.length - 1];
            String before = seg.length > 1 ? seg[seg.length - 2] : "";
            if (method.equals("POST") && last.equals("inspectionjob")) {
                Map<String, Object> in;
                try {
                    in = asMap(new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value());
                } catch (RuntimeException e) {
                    send(ex, 400, message("body is not a JSON object: " + e.getMessage()));
                    return;
                }
                send(ex, 201, createJob(in));
            } else if (method.equals("GET") && before.equals("inspectionjob") && jobs.containsKey(last)) {
                send(ex, 200, processedJob(last));
            } else if (method.equals("GET") && before.equals("inspectionimage") && images.containsKey(last)) {
                send(ex, 200, map("base64Content", images.get(last)));
            } else {
                send(ex, 404, message("not found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, message(String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** Basic auth with a non-empty user and a non-empty password. */
    static boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        String pair;
        try {
            pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = pair.indexOf(':');
        return colon > 0 && colon < pair.length() - 1;
    }

    static void send(HttpExchange ex, int code, Object body) throws Exception {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---------------------------------------------------------------- jobs

    static Map<String, Object> createJob(Map<String, Object> in) {
        String id = newId();
        Map<String, Object> job = map("_id", id, "status", 0, "createdAt", java.time.Instant.now().toString(),
                "approvalState", map("short", "hold", "description", "waiting for processing"));
        // The uploaded images are kept under ids of their own, to be served by inspectionimage.
        for (String key : new String[]{"frontImage", "backImage", "faceImage", "rfidFaceImage"}) {
            String b64 = str(in.get(key));
            if (!b64.isEmpty()) {
                String imageId = newId();
                images.put(imageId, b64);
                in.put(key + "Id", imageId);
            }
        }
        uploads.put(id, in);
        jobs.put(id, job);
        return job;
    }

    static Map<String, Object> processedJob(String id) {
        Map<String, Object> job = jobs.get(id);
        synchronized (job) {
            if ((Integer) job.get("status") == 0) process(job, uploads.get(id));
            return job;
        }
    }

    static void process(Map<String, Object> job, Map<String, Object> in) {
        Mrz mrz = Mrz.parse(str(in.get("mrz")));
        LocalDate today = LocalDate.now();

        // checks: MRZ check digits, then the expiry date
        List<Object> checksums = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        int total = 0;
        int notPassed = 0;
        Object dateChecker = null;
        if (mrz != null) {
            for (String[] c : mrz.checks) {
                boolean ok = c[2].equals(c[3]);
                total++;
                if (!ok) {
                    notPassed++;
                    failed.add("check digit of " + c[1] + " fails");
                }
                checksums.add(feature("sc:mrz:mrzchecksum:" + c[0] + ":0", "MRZ check digit " + c[1],
                        ok ? "check digit " + c[3] + " holds" : "check digit is " + c[3] + ", computed " + c[2], ok ? 1 : -1));
            }
            if (!mrz.layout.equals("DL")) {
                LocalDate expiry = mrzDate(mrz.expiry, false);
                total++;
                if (expiry == null) {
                    notPassed++;
                    dateChecker = feature("sc:mrz:datechecker:expiry:0", "Date of expiry", "date of expiry not readable", 0);
                } else if (expiry.isBefore(today)) {
                    notPassed++;
                    failed.add("document expired on " + DMY.format(expiry));
                    dateChecker = feature("sc:mrz:datechecker:expiry:0", "Date of expiry", "expired on " + DMY.format(expiry), -1);
                } else {
                    dateChecker = feature("sc:mrz:datechecker:expiry:0", "Date of expiry", "valid until " + DMY.format(expiry), 1);
                }
            }
        }
        Map<String, Object> security = null;
        if (mrz != null) {
            security = map("mrzchecksum", checksums);
            if (dateChecker != null) security.put("securitydatechecker", dateChecker);
        }

        // verdict
        String verdict;
        String description;
        if (mrz == null) {
            verdict = "hold";
            description = str(in.get("mrz")).trim().isEmpty() ? "no MRZ uploaded" : "MRZ layout not recognised";
        } else if (!failed.isEmpty()) {
            verdict = "rejected";
            description = String.join("; ", failed);
        } else {
            verdict = "approved";
            description = (mrz.checks.size() == 1 ? "the MRZ check digit holds" : "all " + mrz.checks.size() + " MRZ check digits hold")
                    + (mrzDate(mrz.expiry, false) != null ? " and the document has not expired" : "");
        }
        int risk = total == 0 ? 100 : notPassed * 100 / total;
        String stateShort = verdict.equals("approved") ? "ok" : verdict.equals("rejected") ? "failed" : "unchecked";
        LocalDate expiry = mrz != null ? mrzDate(mrz.expiry, false) : null;

        // header
        String issuer = mrz != null ? mrz.issuer.replace("<", "") : "";
        Map<String, Object> standard = map();
        String docNumber = mrz != null ? mrz.number : str(in.get("documentNumber"));
        standard.put("documentnumber", map("value", docNumber));
        LocalDate exp = expiry != null ? expiry : mrzDate(str(in.get("dateOfExpiry")), false);
        standard.put("dateofexpiry", exp == null ? map() : dayMonthYear(exp));
        if (mrz != null && !mrz.layout.equals("DL")) standard.put("name", map("surname", mrz.surname, "givenname", mrz.given));
        LocalDate mrzBirth = mrz != null ? mrzDate(mrz.birth, true) : null;
        LocalDate birth = mrzBirth != null ? mrzBirth : mrzDate(str(in.get("dateOfBirth")), true);
        if (birth != null) {
            standard.put("dateofbirth", dayMonthYear(birth));
            standard.put("ageofholder", map("value", Period.between(birth, today).getYears()));
        }
        Map<String, Object> header = map("id", mrz != null ? (issuer.isEmpty() ? "XXX" : issuer) + "-" + mrz.layout : "XXX-NOMRZ",
                "overallriskvalue", String.valueOf(risk), "name", documentName(mrz, issuer));
        if (!issuer.isEmpty()) header.put("countryCodeICAO", issuer);
        header.put("standardData", standard);

        // data: MRZ fields, the values the device sent beside the MRZ, the payload
        List<Object> mrzData = new ArrayList<>();
        if (mrz != null) {
            mrzData.add(field("da:mrz:text:documenttype::0", "Document type", mrz.type.replace("<", "")));
            mrzData.add(field("da:mrz:text:issuingstate::0", "Issuing state", issuer));
            mrzData.add(field("da:mrz:text:documentnumber::0", "Document number", mrz.number));
            if (!mrz.layout.equals("DL")) {
                mrzData.add(field("da:mrz:text:surname::0", "Surname", mrz.surname));
                mrzData.add(field("da:mrz:text:givenname::0", "Given names", mrz.given));
                mrzData.add(field("da:mrz:text:nationality::0", "Nationality", mrz.nationality.replace("<", "")));
                mrzData.add(field("da:mrz:text:dateofbirth::0", "Date of birth", shown(mrz.birth, mrzBirth)));
                mrzData.add(field("da:mrz:text:sex::0", "Sex", mrz.sex.replace("<", "")));
                mrzData.add(field("da:mrz:text:dateofexpiry::0", "Date of expiry", shown(mrz.expiry, expiry)));
            }
            mrzData.add(field("da:mrz:text:optionaldata::0", "Optional data", mrz.optional.replace("<", " ").trim()));
        }
        List<Object> roiData = new ArrayList<>();
        String[][] deviceFields = {{"documentNumber", "documentnumber", "Document number (device)"},
                {"dateOfBirth", "dateofbirth", "Date of birth (device)"}, {"dateOfExpiry", "dateofexpiry", "Date of expiry (device)"}};
        for (String[] f : deviceFields) {
            if (!str(in.get(f[0])).isEmpty()) roiData.add(field("da:roi:text:" + f[1] + "::0", f[2], str(in.get(f[0]))));
        }
        List<Object> barcodeData = new ArrayList<>();
        if (!str(in.get("payload")).isEmpty()) barcodeData.add(field("da:barcode:text:payload::0", "Payload", str(in.get("payload"))));

        Map<String, Object> data = map("mrzdata", mrzData, "barcodedata", barcodeData, "roidata", roiData);
        Map<String, Object> documentResult = map("header", header, "body", map("data", data, "security", security),
                "processingstatus", map("short", "done"),
                "securitystatus", map("statusshort", stateShort, "issample", issuer.equals("UTO"),
                        "isexpired", expiry != null && expiry.isBefore(today)));
        // With a back image there are two pages. A passport's MRZ is on its front page; a card's on
        // its back. The page security stays null: the document's checks are in the top body.
        if (!str(in.get("backImageId")).isEmpty()) {
            boolean mrzOnFront = mrz != null && mrz.layout.equals("TD3");
            Map<String, Object> front = map("roidata", roiData, "barcodedata", barcodeData);
            Map<String, Object> back = map();
            (mrzOnFront ? front : back).put("mrzdata", mrzData);
            documentResult.put("documentresult", List.of(
                    map("header", map("pageType", "front"), "body", map("data", front, "security", null)),
                    map("header", map("pageType", "back"), "body", map("data", back, "security", null))));
        }

        // output images; the holder's printed portrait is cut from the front image
        String portrait = mrz != null ? portrait(images.get(str(in.get("frontImageId"))), mrz.layout.equals("TD3")) : null;
        if (portrait != null) {
            String portraitId = newId();
            images.put(portraitId, portrait);
            in.put("portraitImageId", portraitId);
        }
        List<Object> outputImages = new ArrayList<>();
        String[][] kinds = {{"frontImageId", "visible", "front"}, {"backImageId", "visible", "back"},
                {"portraitImageId", "holder_image", "front"},
                {"faceImageId", "holder_live_image", "live"}, {"rfidFaceImageId", "rfid_holder", "chip"}};
        for (String[] k : kinds) {
            String imageId = str(in.get(k[0]));
            if (imageId.isEmpty()) continue;
            String thumbId = imageId;
            String thumb = thumbnail(images.get(imageId));
            if (thumb != null) {
                thumbId = newId();
                images.put(thumbId, thumb);
            }
            outputImages.add(map("imageType", k[1], "pageType", k[2], "image", map("imageData", imageId, "imageDataThumb", thumbId)));
        }

        // input data, with the chip part when a chip was read
        boolean verification = Boolean.parseBoolean(str(in.get("verification")));
        Map<String, Object> inputData = map("mrz", str(in.get("mrz")), "documentNumber", str(in.get("documentNumber")),
                "dateOfBirth", str(in.get("dateOfBirth")), "dateOfExpiry", str(in.get("dateOfExpiry")), "verification", verification);
        boolean chipFace = !str(in.get("rfidFaceImageId")).isEmpty();
        if (chipFace || verification) {
            Map<String, Object> chip = map();
            chip.put("Chip face image", chipFace ? "1" : "0");
            chip.put("Chip data verification", verification ? "1" : "0");
            inputData.put("rfidData", map("security", chip));
        }

        job.put("status", 128);
        job.put("processedAt", java.time.Instant.now().toString());
        job.put("approvalState", map("short", verdict, "description", description));
        job.put("securityState", map("short", stateShort, "securityMessage", description, "riskValue", risk));
        job.put("livenessState", map("short", "unchecked"));
        job.put("inputData", inputData);
        job.put("outputData", map("outputImages", outputImages, "resultJson", map("documentresult", documentResult)));
    }

    static String documentName(Mrz mrz, String issuer) {
        if (mrz == null) return "Unknown document";
        char t = mrz.type.charAt(0);
        String kind = mrz.layout.equals("DL") ? "Driving licence" : t == 'P' ? "Passport" : t == 'V' ? "Visa" : "Identity card";
        return kind + (issuer.isEmpty() ? "" : " (" + issuer + ")");
    }

    static Map<String, Object> feature(String id, String name, String message, int verified) {
        return map("id", id, "name", name, "statusMsg", message, "verified", verified, "riskValue", verified == 1 ? 0 : 100);
    }

    static Map<String, Object> field(String id, String name, String value) {
        return map("id", id, "name", name, "value", value);
    }

    static Map<String, Object> dayMonthYear(LocalDate d) {
        return map("day", String.format("%02d", d.getDayOfMonth()), "month", String.format("%02d", d.getMonthValue()),
                "year", String.valueOf(d.getYear()));
    }

    static String shown(String raw, LocalDate d) {
        return d != null ? DMY.format(d) : raw;
    }

    /** A YYMMDD date; birth dates lie in the past, expiry dates up to 50 years ahead. */
    static LocalDate mrzDate(String s, boolean birth) {
        if (!s.matches("\\d{6}")) return null;
        int yy = Integer.parseInt(s.substring(0, 2));
        int now = LocalDate.now().getYear();
        int year = 2000 + yy;
        if (birth ? year > now : year > now + 50) year -= 100;
        try {
            return LocalDate.of(year, Integer.parseInt(s.substring(2, 4)), Integer.parseInt(s.substring(4, 6)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The portrait zone (ICAO 9303 zone V, left of the data and above the MRZ) of a document's
     * front image as a JPEG, or null when the image can't be decoded. The zone's bounds are
     * fractions of the page: on a TD3 passport page x 4-32 %, y 20-70 %; on ID-1 sized cards
     * (TD1, TD2, driving licence) x 3-35 %, y 20-85 %.
     */
    static String portrait(String b64, boolean td3) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
            if (img == null) return null;
            double[] f = td3 ? new double[]{0.04, 0.20, 0.32, 0.70} : new double[]{0.03, 0.20, 0.35, 0.85};
            int x = (int) (img.getWidth() * f[0]), y = (int) (img.getHeight() * f[1]);
            int w = Math.max(1, (int) (img.getWidth() * f[2]) - x), h = Math.max(1, (int) (img.getHeight() * f[3]) - y);
            BufferedImage zone = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = zone.createGraphics();
            g.drawImage(img.getSubimage(x, y, w, h), 0, 0, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(zone, "jpg", out) ? Base64.getEncoder().encodeToString(out.toByteArray()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A JPEG thumbnail 160 pixels wide, or null when the image can't be decoded or is that small. */
    static String thumbnail(String b64) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
            if (img == null || img.getWidth() <= 160) return null;
            int w = 160;
            int h = Math.max(1, img.getHeight() * w / img.getWidth());
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(small, "jpg", out) ? Base64.getEncoder().encodeToString(out.toByteArray()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- MRZ

    static class Mrz {
        String layout, type, issuer, number, surname = "", given = "", nationality = "", birth = "", sex = "", expiry = "", optional = "";
        /** Each check: field id, field name, computed digit, digit found. */
        List<String[]> checks = new ArrayList<>();

        static Mrz parse(String raw) {
            List<String> lines = new ArrayList<>();
            for (String t : raw.toUpperCase().replace("\\N", "\n").split("[\\s,;|]+")) {
                if (!t.isEmpty()) lines.add(t);
            }
            if (lines.size() == 1) {
                String t = lines.get(0);
                int width = t.length() == 90 ? 30 : t.length() == 88 ? 44 : t.length() == 72 ? 36 : 0;
                if (width > 0) {
                    lines.clear();
                    for (int i = 0; i < t.length(); i += width) lines.add(t.substring(i, i + width));
                }
            }
            for (String l : lines) {
                if (!l.matches("[A-Z0-9<]+")) return null;
            }
            Mrz m = new Mrz();
            if (lines.size() == 3 && lines.stream().allMatch(l -> l.length() == 30)) {
                m.td1(lines.get(0), lines.get(1), lines.get(2));
            } else if (lines.size() == 2 && lines.get(0).length() == 44 && lines.get(1).length() == 44) {
                m.td23(lines.get(0), lines.get(1), "TD3");
            } else if (lines.size() == 2 && lines.get(0).length() == 36 && lines.get(1).length() == 36) {
                m.td23(lines.get(0), lines.get(1), "TD2");
            } else if (lines.size() == 1 && lines.get(0).length() == 30 && lines.get(0).charAt(0) == 'D') {
                String l = lines.get(0);
                m.layout = "DL";
                m.type = l.substring(0, 2);
                m.issuer = l.substring(2, 5);
                m.number = l.substring(5, 14).replace("<", "");
                m.optional = l.substring(14, 29);
                m.check("overall", "overall", l.substring(0, 29), l.charAt(29));
            } else {
                return null;
            }
            return m;
        }

        void td1(String l1, String l2, String l3) {
            layout = "TD1";
            type = l1.substring(0, 2);
            issuer = l1.substring(2, 5);
            String num = l1.substring(5, 14);
            char numCd = l1.charAt(14);
            optional = l1.substring(15, 30);
            if (numCd == '<' && optional.indexOf('<') > 0) {
                // a number longer than 9 characters continues in the optional data, its check
                // digit being the last character before the filler
                int end = optional.indexOf('<');
                num = num + optional.substring(0, end - 1);
                numCd = optional.charAt(end - 1);
                optional = optional.substring(end);
            }
            number = num.replace("<", "");
            check("documentnumber", "document number", num, numCd);
            birth = l2.substring(0, 6);
            check("dateofbirth", "date of birth", birth, l2.charAt(6));
            sex = l2.substring(7, 8);
            expiry = l2.substring(8, 14);
            check("dateofexpiry", "date of expiry", expiry, l2.charAt(14));
            nationality = l2.substring(15, 18);
            optional = (optional + l2.substring(18, 29)).replace("<", " ").trim();
            check("composite", "composite", l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29), l2.charAt(29));
            names(l3);
        }

        void td23(String l1, String l2, String kind) {
            layout = kind;
            int n = l2.length();
            type = l1.substring(0, 2);
            issuer = l1.substring(2, 5);
            names(l1.substring(5));
            number = l2.substring(0, 9).replace("<", "");
            check("documentnumber", "document number", l2.substring(0, 9), l2.charAt(9));
            nationality = l2.substring(10, 13);
            birth = l2.substring(13, 19);
            check("dateofbirth", "date of birth", birth, l2.charAt(19));
            sex = l2.substring(20, 21);
            expiry = l2.substring(21, 27);
            check("dateofexpiry", "date of expiry", expiry, l2.charAt(27));
            if (kind.equals("TD3")) {
                optional = l2.substring(28, 42);
                check("optionaldata", "optional data", optional, l2.charAt(42));
            } else {
                optional = l2.substring(28, 35);
            }
            check("composite", "composite", l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, n - 1), l2.charAt(n - 1));
        }

        void names(String s) {
            String[] parts = s.split("<<", 2);
            surname = parts[0].replace("<", " ").trim();
            given = parts.length > 1 ? parts[1].replace("<", " ").trim() : "";
        }

        void check(String id, String name, String data, char found) {
            int sum = 0;
            int[] weights = {7, 3, 1};
            for (int i = 0; i < data.length(); i++) {
                char c = data.charAt(i);
                int v = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'Z' ? c - 'A' + 10 : 0;
                sum += v * weights[i % 3];
            }
            checks.add(new String[]{id, name, String.valueOf(sum % 10), found == '<' ? "0" : String.valueOf(found)});
        }
    }

    // ---------------------------------------------------------------- helpers

    static String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static Map<String, Object> message(String text) {
        return map("message", text);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("not an object");
        return (Map<String, Object>) o;
    }

    /** Just enough JSON: reads objects, arrays, strings, numbers, true, false, null; writes the same. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            Object v = read();
            skip();
            if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
            return v;
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        char next() {
            skip();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i);
        }

        void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        Object read() {
            char c = next();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (next() == '}') {
                    i++;
                    return m;
                }
                do {
                    String k = string();
                    expect(':');
                    m.put(k, read());
                } while (next() == ',' && ++i > 0);
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (next() == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(read());
                } while (next() == ',' && ++i > 0);
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            return Double.valueOf(s.substring(start, i));
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        static void write(Object o, StringBuilder sb) {
            if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) o).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(((List<?>) o).get(k), sb);
                }
                sb.append(']');
            } else if (o instanceof String) {
                sb.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(o); // numbers, booleans, null
            }
        }
    }
}
