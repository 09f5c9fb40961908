/*
 * Stand-in for the app's backend sign-in and payment service, which can't be had here.
 * A small in-memory HTTP server (JDK only) that answers the app's calls under apiUrl, financeUrl,
 * httpUpdate, postbeUrl and yuncaifuUrl from what the app sends and what it holds.
 * No checkValue verification, no idle timeouts, no fraud or limit rules.
 */
package com.selrelia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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

import standin.StandinCard;

public final class StandInServer {

    // ---- configuration (what an operator would set up) ----
    static final String SERVICE_PHONE = "4008208820";
    static final BigDecimal MIN_CASH = new BigDecimal("10.00"), MAX_CASH = new BigDecimal("50000.00");
    static final BigDecimal OPENING_BALANCE = new BigDecimal("50000.00"); // of a card number not seen before
    static final long DAY_MS = 24L * 3600 * 1000, STALE_LOGIN_MS = 30 * DAY_MS;
    /** bankId, bankName, lists it is in (C cash, P quick-pay, R credit repay), debit BINs, credit BINs. */
    static final String[][] BANKS = {
            { "0102", "中国工商银行", "CPR", "622202,621226", "427020,625330" },
            { "0103", "中国农业银行", "CP", "622848,622845", "" },
            { "0104", "中国银行", "CPR", "621661,621660", "438088" },
            { "0105", "中国建设银行", "CPR", "621700,622700", "436742" },
            { "0301", "交通银行", "CP", "622260,622262", "" },
            { "0308", "招商银行", "CPR", "622588,621483", "439225" },
            { "0403", "中国邮政储蓄银行", "C", "621799,622188", "" } };
    static final String[][] BUSINESS_TYPES = { { "01", "餐饮娱乐" }, { "02", "百货零售" }, { "03", "批发类" } };
    static final String[][] FEE_TYPES = { { "1001", "标准类", "1" }, { "1002", "民生类", "0" }, { "9999", "微信收款", "0" } };
    static final List<String> READER_TYPES = Arrays.asList("10", "11", "16", "17", "18");
    static final String[] CODES = { "101", "登录超时，请重新登录", "095", "您的账号已在其他设备登录",
            "102", "权限不足，请先完成实名认证", "00118", "该设备已绑定其他商户", "00136", "长时间未登录，请进行身份验证",
            "00142", "您尚未设置交易密码", "00146", "设备类型与设备号不符", "00163", "已开通云财富",
            "00901", "请求参数错误", "00903", "该手机号已注册", "00904", "用户不存在", "00905", "登录密码错误",
            "00906", "短信验证码错误或已过期", "00907", "原密码错误", "00908", "身份信息不一致",
            "00910", "刷卡器未绑定或与本账户不符", "00911", "交易凭证已失效，请重新获取", "00912", "银行卡不存在",
            "00913", "余额不足", "00914", "交易密码错误", "00915", "公告不存在", "00916", "请先绑定取现银行卡", "00917", "卡片已过期" };
    // authList items: paths after apiUrl; AuthUtils.hasAuth matches them with url.endsWith(item)
    static final String GET_ACCOUNT = "/controller4006/getBalanceHome", BIND_CARDLIST = "/controller4012/getBindCardList",
            REBIND = "/controller4023/reBindToMerchant", PAY = "/controller1003/doPay",
            TRANSFER = "/controller1004/doTransfer", CREDIT_REPAY = "/controller3002/doCreditRepay",
            BALANCE = "/controller3003/doCardBalanceQuery", GET_CASH = "/controller1002/getCashHome",
            WEIXIN = "/controller1003/weiXinDoPay";

    static final class Member {
        String memberId, loginId, loginPwd, txPwd; // password hashes as sent, m5(pw+"SELRELIA")
        boolean verified, bw, resetVerified;
        String legalName = "", idNo = "", merchName = "", procDesc = "";
        String approveStat = "0", preProc = "0", auditStat = "0"; // merchant approval, next onboarding step, papers
        String devsId = "", devId = "", factor;
        BigDecimal balance = new BigDecimal("0.00");
        long lastLogin;
        final List<Card> cards = new ArrayList<Card>();
        final List<Order> orders = new ArrayList<Order>();
        final Map<String, String> audit = new LinkedHashMap<String, String>();
        final Map<String, byte[]> auditFiles = new LinkedHashMap<String, byte[]>();
    }

    static final class Card {
        String cardId, bankId, bankName, bindType, cardSeqNo;
    }

    static final class Order {
        String ordId, kind, pan = "", date, time, status = "成功", refNo, authCode;
        BigDecimal amount;
    }

    static final class Session {
        String sid, token, memberId;
        boolean superseded;
    }

    /** A refusal, answered as {"respCode":code,"respDesc":text}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code) {
            super(code, null, false, false);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Member> members = new LinkedHashMap<String, Member>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> lastSms = new HashMap<String, String>();
    private final Map<String, BigDecimal> cardLedger = new HashMap<String, BigDecimal>();
    private final List<Map<String, String>> postbeEvents = new ArrayList<Map<String, String>>();
    final Set<String> paidBills = new HashSet<String>();
    final List<String[]> notices; // id, yyyyMMdd, title, text; newest first
    private final SecureRandom random = new SecureRandom();
    private String latestVersion = "1.2.3";
    private boolean forceUpdate;
    private int updateDelay;
    private int seq;

    private StandInServer(int port) throws IOException {
        notices = loadNotices();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- public API for tests and runs ----

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot bind port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The postbe events received so far (their parameters), oldest first. */
    public synchronized List<Map<String, String>> postbeEvents() {
        return new ArrayList<Map<String, String>>(postbeEvents);
    }

    /** The last SMS code sent to this mobile (any purpose), or null. */
    public synchronized String smsCode(String mobile) {
        return lastSms.get(mobile);
    }

    /**
     * Merchant audit as an operator sets it: approveStat (and auditStat) 0/9 not audited, 1 passed,
     * 2 rejected (procDesc says why), 3 in review; preProc the next onboarding step 0/1/2/9.
     */
    public synchronized void setAudit(String loginId, String approveStat, String preProc, String procDesc) {
        Member m = member(loginId);
        m.approveStat = approveStat;
        m.auditStat = approveStat;
        m.preProc = preProc;
        m.procDesc = nz(procDesc);
    }

    /** Binds a cash (withdrawal) card, bindType 10, as sending the audit papers does. */
    public synchronized void seedCashCard(String loginId, String cardId, String bankId) {
        bindCashCard(member(loginId), cardId, bankId);
    }

    /** Moves the last login back (over 30 days, a verified member's login answers 00136). */
    public synchronized void ageLastLogin(String loginId, int days) {
        member(loginId).lastLogin -= days * DAY_MS;
    }

    /** The version the update check offers; an older app_version gets is_need_update 1. */
    public synchronized void setLatestVersion(String version, boolean force) {
        latestVersion = version;
        forceUpdate = force;
    }

    /** Seconds the update dialog counts down before its download button works (is_need_delay). */
    public synchronized void setUpdateDelay(int seconds) {
        updateDelay = seconds;
    }

    /** Publishes a notice as an operator would (date yyyyMMdd); the list stays newest first. */
    public synchronized void addNotice(String id, String date, String title, String text) {
        notices.add(new String[] { id, date, title, text });
        notices.sort((a, b) -> b[1].compareTo(a[1]));
    }

    /** Withdraws every notice. */
    public synchronized void clearNotices() {
        notices.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("stand-in backend on " + s.url() + " (app: -Dsupay.server=" + s.url() + ")");
        Thread.currentThread().join();
    }

    private Member member(String loginId) {
        Member m = members.get(loginId);
        if (m == null) {
            throw new IllegalArgumentException("no member " + loginId);
        }
        return m;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String type = "application/json; charset=UTF-8", out;
        int status = 200;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<String, String>();
            Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
            parseForm(ex.getRequestURI().getRawQuery(), false, params);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) {
                parseMultipart(body, ct, params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), true, params);
            }
            Object res;
            synchronized (this) {
                res = route(ex.getRequestURI().getPath(), params, files);
            }
            if (res == null) {
                status = 404;
                out = "{\"respCode\":\"404\"}";
            } else if (res instanceof String) {
                type = "text/html; charset=UTF-8";
                out = (String) res;
            } else {
                out = Json.write(res);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = "{\"respCode\":\"500\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /**
     * Form fields. A value starting with a raw "{" is the WebView's JSON: in a URL it is percent-decoded
     * only (a "+" stays a "+"), in a POST body (webview.postUrl) it is taken as it is.
     */
    static void parseForm(String raw, boolean body, Map<String, String> into) {
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty() || eq == 0) {
                continue;
            }
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (value.startsWith("{")) {
                value = body ? value : decode(value.replace("+", "%2B"));
            } else {
                value = decode(value);
            }
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** multipart/form-data (loopj RequestParams with files): text parts to params, file parts to files. */
    static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) {
            return;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            String name = head < 0 ? null : headerParam(part.substring(0, head), "name");
            if (name == null) {
                continue;
            }
            String data = part.substring(head + 4);
            byte[] bytes = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data)
                    .getBytes(StandardCharsets.ISO_8859_1);
            if (headerParam(part.substring(0, head), "filename") != null) {
                files.put(name, bytes);
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private Object route(String path, Map<String, String> params, Map<String, byte[]> files) {
        if (path.startsWith("/supayfront/")) {
            String sub = path.substring("/supayfront".length()).replace(" ", "").replaceAll("/+$", "");
            Map<String, String> j = Json.parseFlat(params.get("jsonStr"));
            switch (sub) {
                case "/controller1001/getOrdHome": return Pages.orders(this, j);
                case "/controller1002/getCashHome": return Pages.cash(this, j);
                case "/controller1002/getCashHome/withdraw": return Pages.withdraw(this, params);
                case "/controller4006/getBalanceHome": return Pages.account(this, j);
                case "/controller1003/weiXinDoPay": return Pages.weixin(this, j);
                default:
                    for (Map.Entry<String, String> e : params.entrySet()) { // multipart text fields
                        if (!"jsonStr".equals(e.getKey()) && !j.containsKey(e.getKey())) {
                            j.put(e.getKey(), e.getValue());
                        }
                    }
                    try {
                        return api(sub, j, files);
                    } catch (Fail f) {
                        return reply(f.code);
                    }
            }
        }
        if (path.equals("/checkupdate/checkupdate.php")) {
            return update(params);
        }
        if (path.startsWith("/postbe")) {
            return postbe(params);
        }
        if (path.startsWith("/supay/")) {
            return Pages.finance(this, path.substring("/supay/".length()), params);
        }
        return path.equals("/TradeSite/html/supay/SpeedBrush.html") ? Pages.yunCaiFu() : null;
    }

    // ---- JSON endpoints under apiUrl ----

    private Map<String, Object> api(String sub, Map<String, String> j, Map<String, byte[]> files) {
        switch (sub) {
            case "/auth/login": return login(j);
            case "/auth/register": return register(j);
            case "/controller4017/getMobileValidNum2": return registerCode(j);
            case "/controller4017/getMobileValidNum": return memberCode(j);
            case "/controller4019/resetLoginPwd": return resetLoginPwd(j);
            case "/controller4001/myChannel": return myChannel(auth(j));
            case "/controller4002/getUsrInfo": return usrInfo(auth(j));
            case "/controller4004/doEstablishAcct": return establishAcct(j);
            case "/controller4005/getUserCheckedStat": return checkedStat(auth(j));
            case "/controller4005/saveUserCheckedInfo": return saveChecked(j, files);
            case "/controller4005/payTransTest": return payTest(j);
            case "/controller4008/queryNotices": return notices(j);
            case "/controller4008/queryNoticeInfo": return noticeInfo(j);
            case "/controller4010/isSetPayPwd": return isSetPayPwd(auth(j));
            case "/controller4010/setPayPwd": return setPayPwd(j);
            case "/controller4012/getBindCardList": return cardList(auth(j));
            case "/controller4012/addBankCard": return addCard(j);
            case "/controller4012/deleteBankCard": return deleteCard(j);
            case "/controller4014/bindToMerchant": return bindReader(j, false);
            case "/controller4023/reBindToMerchant": return bindReader(j, true);
            case "/controller4015/signIn": return signIn(j);
            case "/controller4018/changeLoginPwd": return changeLoginPwd(j);
            case "/controller4020/personalInfoCheck": return personalInfoCheck(j);
            case "/controller4021/changeTxPwd": return changeTxPwd(j);
            case "/controller4022/resetTxPwd": return resetTxPwd(j);
            case "/controller4024/getBusiFeeTypeList": return feeTypes(auth(j));
            case "/controller4025/getFactor": return factor(auth(j));
            case "/controller1003/doPay": return doPay(j);
            case "/controller1004/doTransfer": return doTransfer(j);
            case "/controller3002/doCreditRepay": return creditRepay(j);
            case "/controller3003/doCardBalanceQuery": return balanceQuery(j);
            case "/controller3006/doPublicServicesPay": return publicPay(j);
            case "/controller3008/bwRegister": return bwRegister(j);
            default: return null;
        }
    }

    private Map<String, Object> login(Map<String, String> j) {
        Member m = members.get(nz(j.get("loginId")));
        need(m != null, "00904");
        need(same(j.get("password"), m.loginPwd), "00905");
        boolean stale = m.verified && System.currentTimeMillis() - m.lastLogin > STALE_LOGIN_MS;
        if (!stale) {
            m.lastLogin = System.currentTimeMillis();
        }
        return memberFields(reply(stale ? "00136" : "000"), m, openSession(m));
    }

    private Map<String, Object> register(Map<String, String> j) {
        String loginId = nz(j.get("loginId"));
        need(loginId.matches("1\\d{10}") && !empty(j.get("password")), "00901");
        need(!members.containsKey(loginId), "00903");
        if ("0".equals(j.get("stepFlag"))) {
            sendCode(loginId, "1", "注册验证码");
            return reply("000");
        }
        need("1".equals(j.get("stepFlag")), "00901");
        checkCode(loginId, "1", j.get("validateCode"));
        Member m = new Member();
        m.memberId = String.format("8%09d", members.size() + 1);
        m.loginId = loginId;
        m.loginPwd = j.get("password");
        m.lastLogin = System.currentTimeMillis();
        members.put(loginId, m);
        return memberFields(reply("000"), m, openSession(m));
    }

    private Map<String, Object> registerCode(Map<String, String> j) {
        String mobile = nz(j.get("mobileNo"));
        need("1".equals(j.get("chkType")) && mobile.matches("1\\d{10}"), "00901");
        need(!members.containsKey(mobile), "00903");
        sendCode(mobile, "1", "注册验证码");
        return reply("000");
    }

    /** chkType 2 bind a quick-pay card, 3 set the trade password, 5 reset it; sent to the login mobile. */
    private Map<String, Object> memberCode(Map<String, String> j) {
        Member m = auth(j);
        String type = nz(j.get("chkType"));
        need(m.loginId.equals(j.get("mobileNo")) && Arrays.asList("2", "3", "5").contains(type), "00901");
        sendCode(m.loginId, type, "2".equals(type) ? "绑定银行卡验证码" : "交易密码验证码");
        return reply("000");
    }

    private Map<String, Object> resetLoginPwd(Map<String, String> j) {
        Member m = members.get(nz(j.get("loginId")));
        need(m != null, "00904");
        String step = nz(j.get("stepFlag"));
        if ("1".equals(step)) {
            m.resetVerified = false;
            sendCode(m.loginId, "R", "找回登录密码验证码");
        } else if ("2".equals(step)) {
            checkCode(m.loginId, "R", j.get("validateCode"));
            m.resetVerified = true; // step 3 carries no code
        } else {
            need("3".equals(step), "00901");
            need(m.resetVerified && !empty(j.get("loginPwd")), "00906");
            m.loginPwd = j.get("loginPwd");
            m.resetVerified = false;
            sessions.values().removeIf(s -> s.memberId.equals(m.memberId));
        }
        return reply("000");
    }

    private Map<String, Object> myChannel(Member m) {
        return reply("000", "avlBal", money(m.balance), "totalMyCard", String.valueOf(m.cards.size()));
    }

    private Map<String, Object> usrInfo(Member m) {
        return reply("000", "authList", authList(m), "isVerifyId", String.valueOf(m.verified),
                "approveStat", m.approveStat, "preProc", m.preProc, "isBind", m.devsId.isEmpty() ? "0" : "1");
    }

    private Map<String, Object> establishAcct(Map<String, String> j) {
        Member m = auth(j);
        String idNo = nz(j.get("idNo")).trim().toUpperCase(), name = nz(j.get("legalName")).trim();
        need(idNo.matches("\\d{17}[\\dX]") && !name.isEmpty(), "00901");
        need(!m.verified || idNo.equals(m.idNo) && name.equals(m.legalName), "00908");
        m.idNo = idNo;
        m.legalName = name;
        m.verified = true;
        return reply("000", "legalName", name, "idNo", idNo, "authList", authList(m), "gaCustId", "GA" + m.memberId);
    }

    private Map<String, Object> checkedStat(Member m) {
        return reply("000", "auditStat", m.auditStat, "procDesc", m.procDesc);
    }

    /**
     * Audit papers from BangEnashmentBankCardActivity: multipart with jsonStr (memberId, merchName, bankId,
     * bankName, cardId = the cash card, proCode, cityCode, session keys) and photo files (creditPhoto,
     * yourselfPhoto, cardPhoto). The papers go into review; onboarding goes on with the reader.
     */
    private Map<String, Object> saveChecked(Map<String, String> j, Map<String, byte[]> files) {
        Member m = auth(j);
        need(m.verified, "102");
        need(!empty(j.get("merchName")) && !empty(j.get("cardId")) && !empty(j.get("bankId")), "00901");
        bindCashCard(m, j.get("cardId"), j.get("bankId"));
        for (String k : new String[] { "merchName", "bankId", "bankName", "cardId", "proCode", "cityCode" }) {
            m.audit.put(k, nz(j.get(k)));
        }
        m.auditFiles.putAll(files);
        m.merchName = j.get("merchName").trim();
        m.auditStat = "3";
        m.procDesc = "";
        if (m.devsId.isEmpty()) {
            m.approveStat = "0";
            m.preProc = "1"; // next: bind a reader
        } else {
            m.approveStat = "3"; // resubmitted after a rejection: back in review
        }
        return reply("000");
    }

    private Map<String, Object> payTest(Map<String, String> j) {
        Member m = auth(j);
        int before = m.orders.size();
        String code = "000";
        try {
            charge(m, j, "测试交易");
            m.balance = m.balance.add(m.orders.get(before).amount);
            m.approveStat = "3";
            m.auditStat = "3";
            m.procDesc = "";
        } catch (Fail f) {
            if (m.orders.size() == before) {
                throw f; // refused before the card was charged: no transaction
            }
            code = f.code; // the bank declined it: the recorded transaction is answered
        }
        Order o = m.orders.get(before);
        return reply(code, "sysSeqId", o.ordId, "respDesc", "000".equals(code) ? "交易成功" : text(code), "transAmt", money(o.amount),
                "bankOfCard", bankName(o.pan), "cardType", isCredit(o.pan) ? "C" : "D", "transCardNo", mask(o.pan),
                "transType", "1", "transTime", o.date + o.time, "batchNo", batchNo(o), "authNo", o.authCode,
                "refNo", o.refNo, "iccData", "000".equals(code) ? issuerData(j) : "");
    }

    /** resend is the page cursor: "1" restarts, the answer carries the next page's number. */
    private Map<String, Object> notices(Map<String, String> j) {
        auth(j);
        int size = Math.max(1, num(j.get("pcnt"), 20)), page = Math.max(1, num(j.get("resend"), 1));
        int from = Math.min((page - 1) * size, notices.size()), to = Math.min(from + size, notices.size());
        List<Object> list = new ArrayList<Object>();
        for (String[] n : notices.subList(from, to)) {
            list.add(item("bullId", n[0], "bullSdate", n[1], "bullTitle", n[2]));
        }
        return reply("000", "resend", String.valueOf(page + 1), "endFlag", to >= notices.size() ? "1" : "0",
                "infoList", list);
    }

    private Map<String, Object> noticeInfo(Map<String, String> j) {
        auth(j);
        for (String[] n : notices) {
            if (n[0].equals(j.get("bulletinId"))) {
                return reply("000", "bulletinTitle", n[2], "bulletinSdate", n[1], "bulletinText", n[3]);
            }
        }
        throw new Fail("00915");
    }

    private Map<String, Object> isSetPayPwd(Member m) {
        need(m.txPwd != null, "00142");
        return reply("000", "result", "1");
    }

    private Map<String, Object> setPayPwd(Map<String, String> j) {
        Member m = auth(j);
        need(m.verified, "102");
        need(!empty(j.get("userTxpass")), "00901");
        need(m.idNo.equalsIgnoreCase(nz(j.get("idNo")).trim()), "00908");
        checkCode(m.loginId, "3", j.get("validateCode"));
        m.txPwd = j.get("userTxpass");
        return reply("000");
    }

    private Map<String, Object> cardList(Member m) {
        gate(m, BIND_CARDLIST);
        List<Object> list = new ArrayList<Object>();
        for (String bind : new String[] { "20", "10" }) { // cash card last: the screen keeps the last cardId for "add"
            for (Card c : m.cards) {
                if (bind.equals(c.bindType)) { // in this list C is shown as 借记卡, D as 贷记卡
                    list.add(item("cardId", c.cardId, "bankId", c.bankId, "bankName", c.bankName,
                            "cardType", isCredit(c.cardId) ? "D" : "C", "bindType", c.bindType, "cardSeqNo", c.cardSeqNo));
                }
            }
        }
        return reply("000", "bankCardList", list);
    }

    /** Quick-pay binding of the cash card (the app sends the cash card's cardId and bankId). */
    private Map<String, Object> addCard(Map<String, String> j) {
        Member m = auth(j);
        need(m.verified, "102");
        Card cash = cashCard(m);
        String[] bank = bank(j.get("bankId"));
        need(cash.cardId.equals(j.get("cardId")) && bank != null && bank[2].indexOf('P') >= 0, "00912");
        need(nz(j.get("mobileNo")).matches("1\\d{10}"), "00901");
        checkCode(m.loginId, "2", j.get("validateCode"));
        m.cards.removeIf(c -> "20".equals(c.bindType));
        newCard(m, cash.cardId, bank, "20");
        return reply("000");
    }

    private Map<String, Object> deleteCard(Map<String, String> j) {
        Member m = auth(j);
        need(m.cards.removeIf(c -> "20".equals(c.bindType) && c.cardId.equals(j.get("cardId"))
                && (empty(j.get("cardSeqNo")) || c.cardSeqNo.equals(j.get("cardSeqNo")))), "00912");
        return reply("000");
    }

    private Map<String, Object> bindReader(Map<String, String> j, boolean rebind) {
        Member m = auth(j);
        if (rebind) {
            gate(m, REBIND);
        } else {
            need(m.verified, "102");
        }
        String devsId = nz(j.get("devsId")).trim(), devId = nz(j.get("devId")).trim();
        need(!devsId.isEmpty(), "00901");
        need(READER_TYPES.contains(devId), "00146");
        for (Member o : members.values()) {
            need(o == m || !devsId.equals(o.devsId), "00118");
        }
        m.devsId = devsId;
        m.devId = devId;
        if (!rebind) {
            m.preProc = "2"; // next: the test transaction
        }
        return reply("000");
    }

    /** Working keys for the reader: fresh random double-length keys with their check values. */
    private Map<String, Object> signIn(Map<String, String> j) {
        Member m = auth(j);
        reader(m, j);
        byte[] pin = randomBytes(16), pack = randomBytes(16);
        return reply("000", "pinKey", StandinCard.hex(pin), "packKey", StandinCard.hex(pack),
                "pinKeyVerifyCode", kcv(pin), "packKeyVerifyCode", kcv(pack));
    }

    private Map<String, Object> changeLoginPwd(Map<String, String> j) {
        Member m = auth(j);
        if ("1".equals(j.get("stepFlag"))) {
            return reply("000");
        }
        need("2".equals(j.get("stepFlag")) && !empty(j.get("oldPwd")) && !empty(j.get("newPwd")), "00901");
        need(same(j.get("oldPwd"), m.loginPwd), "00907");
        m.loginPwd = j.get("newPwd");
        return reply("000");
    }

    private Map<String, Object> personalInfoCheck(Map<String, String> j) {
        Member m = auth(j);
        String name = nz(j.containsKey("legalNAme") ? j.get("legalNAme") : j.get("legalName")).trim();
        need(m.verified && m.idNo.equalsIgnoreCase(nz(j.get("idNo")).trim()) && m.legalName.equals(name), "00908");
        if ("1".equals(j.get("operType"))) {
            m.lastLogin = System.currentTimeMillis();
        } else {
            need("2".equals(j.get("operType")) && m.loginId.equals(j.get("loginId")), "00901");
            sendCode(m.loginId, "5", "重置交易密码验证码"); // ResetPayPassActivity asks for no code itself
        }
        return reply("000");
    }

    private Map<String, Object> changeTxPwd(Map<String, String> j) {
        Member m = auth(j);
        need(m.txPwd != null, "00142");
        need(!empty(j.get("oldPwd")) && !empty(j.get("newPwd")), "00901");
        need(same(j.get("oldPwd"), m.txPwd), "00914");
        m.txPwd = j.get("newPwd");
        return reply("000");
    }

    private Map<String, Object> resetTxPwd(Map<String, String> j) {
        Member m = auth(j);
        need(m.loginId.equals(j.get("loginId")), "00901");
        checkCode(m.loginId, "5", j.get("validateCode"));
        String pw = digits(6);
        m.txPwd = md5(pw + "SELRELIA");
        System.out.println("[stand-in SMS] to " + m.loginId + " (新交易密码): " + pw);
        return reply("000");
    }

    private Map<String, Object> feeTypes(Member m) {
        List<Object> list = new ArrayList<Object>();
        for (String[] f : FEE_TYPES) {
            list.add(item("busiFeeType", f[0], "busiFeeDesc", f[1], "isDefault", f[2]));
        }
        return reply("000", "busiFeeTypeList", list);
    }

    private Map<String, Object> factor(Member m) {
        m.factor = StandinCard.hex(randomBytes(8));
        return reply("000", "factor", m.factor);
    }

    private Map<String, Object> doPay(Map<String, String> j) {
        Member m = auth(j);
        gate(m, PAY);
        need(fee(j.get("businessType")) != null, "00901");
        Order o = charge(m, j, "刷卡收款");
        m.balance = m.balance.add(o.amount);
        return reply("000", "ordId", o.ordId, "authCode", o.authCode, "bankName", bankName(o.pan),
                "batchId", batchNo(o), "carType", isCredit(o.pan) ? "C" : "D", "payCardId", mask(o.pan),
                "refNo", o.refNo, "transDate", o.date, "transTime", o.time, "iccData", issuerData(j));
    }

    private Map<String, Object> doTransfer(Map<String, String> j) {
        Member m = auth(j);
        gate(m, TRANSFER);
        String to = pan(j.get("recCardId"));
        need(!empty(j.get("recName")), "00901");
        Order o = charge(m, j, "转账");
        credit(to, o.amount);
        return reply("000", "ordId", o.ordId, "carType", isCredit(o.pan) ? "C" : "D", "transDate", o.date,
                "transTime", o.time, "bankName", bankName(o.pan), "payCardId", mask(o.pan),
                "respDesc", "转账成功，收款卡" + mask(to), "iccData", issuerData(j));
    }

    private Map<String, Object> creditRepay(Map<String, String> j) {
        Member m = auth(j);
        gate(m, CREDIT_REPAY);
        String card = pan(j.get("creditCardId"));
        Order o = charge(m, j, "信用卡还款");
        credit(card, o.amount);
        return reply("000", "ordId", o.ordId, "issuingBank", bankName(card), // the result screen shows cardType as it comes
                "cardType", isCredit(o.pan) ? "信用卡" : "借记卡", "ordAmt", money(o.amount), "payCardId", mask(o.pan),
                "transDate", o.date, "transTime", o.time,
                "creditCardId", mask(card), "respDesc", "还款成功", "iccData", issuerData(j));
    }

    private Map<String, Object> balanceQuery(Map<String, String> j) {
        Member m = auth(j);
        gate(m, BALANCE);
        reader(m, j);
        String p = pan(j.get("payCardId"));
        useFactor(m, j);
        String bal = money(cardBalance(p)); // this screen shows C as 借记卡, D as 贷记卡
        return reply("000", "bankName", bankName(p), "payCardId", mask(p), "curtBal", bal, "avbBal", bal,
                "cardType", isCredit(p) ? "D" : "C", "cardStat", "S");
    }

    private Map<String, Object> publicPay(Map<String, String> j) {
        Member m = auth(j);
        String bill = Pages.billKey(j.get("serviceType"), j.get("billKey"), j.get("billDate"));
        need(!empty(j.get("billKey")) && !paidBills.contains(bill) && money(amount(j.get("ordAmt")))
                .equals(Pages.billAmount(j.get("serviceType"), j.get("billKey"), j.get("billDate"))), "00901");
        Order o = charge(m, j, "水电煤缴费");
        paidBills.add(bill);
        return reply("000", "ordId", o.ordId, "bankName", bankName(o.pan), "cardType", isCredit(o.pan) ? "C" : "D",
                "ordAmt", money(o.amount), "payCardId", mask(o.pan), "transDate", o.date, "transTime", o.time,
                "iccData", issuerData(j));
    }

    private Map<String, Object> bwRegister(Map<String, String> j) {
        Member m = auth(j);
        need(m.verified, "102");
        need(!m.bw, "00163");
        m.bw = true;
        return reply("000");
    }

    // ---- update check and postbe ----

    private Map<String, Object> update(Map<String, String> p) {
        boolean newer = compareVersions(nz(p.get("app_version")), latestVersion) < 0;
        Map<String, Object> r = fields("return_code", "1", "is_need_update", newer ? "1" : "0");
        if (newer) {
            r.putAll(fields("force_update", forceUpdate ? "1" : "0", "string", "发现新版本 v" + latestVersion
                    + "，请更新后使用。", "update_url", url() + "/checkupdate/supay-" + latestVersion + ".apk",
                    "is_need_delay", String.valueOf(updateDelay), "latest_version", latestVersion));
        }
        return r;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(i < x.length ? x[i].replaceAll("\\D", "") : "", 0),
                    num(i < y.length ? y[i].replaceAll("\\D", "") : "", 0));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private Map<String, Object> postbe(Map<String, String> p) {
        if ("get_uid".equals(p.get("act"))) {
            return fields("uid", md5("uid:" + nz(p.get("mac_id"))).substring(0, 16).toLowerCase());
        }
        postbeEvents.add(new LinkedHashMap<String, String>(p));
        return fields("ret", "0");
    }

    // ---- rules shared by endpoints and pages ----

    /** The member of a live session; 101 for an unknown sid, wrong token or member, 095 once superseded. */
    Member auth(Map<String, String> j) {
        Session s = sessions.get(nz(j.get("shareSessionId")));
        need(s != null && s.token.equals(j.get("tokenId"))
                && (!j.containsKey("memberId") || s.memberId.equals(j.get("memberId"))), "101");
        need(!s.superseded, "095");
        for (Member m : members.values()) {
            if (m.memberId.equals(s.memberId)) {
                return m;
            }
        }
        throw new Fail("101");
    }

    /** A new login or registration supersedes the member's older sessions (they answer 095). */
    private Session openSession(Member m) {
        for (Session o : sessions.values()) {
            o.superseded |= o.memberId.equals(m.memberId);
        }
        Session s = new Session();
        s.sid = StandinCard.hex(randomBytes(16));
        s.token = StandinCard.hex(randomBytes(16));
        s.memberId = m.memberId;
        sessions.put(s.sid, s);
        return s;
    }

    /** What the member may use: the account page always, cards and rebind once verified, money once audited. */
    String authList(Member m) {
        List<String> l = new ArrayList<String>(Arrays.asList(GET_ACCOUNT));
        if (m.verified) {
            l.addAll(Arrays.asList(BIND_CARDLIST, REBIND));
        }
        if (m.verified && "1".equals(m.approveStat)) {
            l.addAll(Arrays.asList(PAY, TRANSFER, CREDIT_REPAY, BALANCE, GET_CASH, WEIXIN));
        }
        return String.join(",", l);
    }

    void gate(Member m, String path) {
        need(Arrays.asList(authList(m).split(",")).contains(path), "102");
    }

    private static void reader(Member m, Map<String, String> j) {
        need(!m.devsId.isEmpty() && m.devsId.equals(nz(j.get("devsId")).trim()), "00910");
    }

    /** The factor must be the last one issued; it is good for one payment. */
    void useFactor(Member m, Map<String, String> j) {
        need(m.factor != null && m.factor.equals(j.get("factor")), "00911");
        m.factor = null;
    }

    /** Common part of a card payment: reader, card, amount, factor, debit of the card; records the order. */
    private Order charge(Member m, Map<String, String> j, String kind) {
        reader(m, j);
        String p = pan(j.get("payCardId"));
        BigDecimal amt = amount(j.get("ordAmt"));
        useFactor(m, j);
        Order o = order(m, kind, amt);
        o.pan = p;
        boolean expired = expired(j.get("cardExpiration"));
        if (expired || cardBalance(p).compareTo(amt) < 0) {
            o.status = "失败"; // declined by the bank: listed, nothing moves
            throw new Fail(expired ? "00917" : "00913");
        }
        cardLedger.put(p, cardBalance(p).subtract(amt));
        return o;
    }

    /** A card past its expiry month (YYMM, as the reader gives it). */
    private static boolean expired(String yymm) {
        String e = nz(yymm).trim();
        return e.matches("\\d{4}") && e.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0;
    }

    Order order(Member m, String kind, BigDecimal amt) {
        Date now = new Date();
        Order o = new Order();
        o.kind = kind;
        o.amount = amt;
        o.date = new SimpleDateFormat("yyyyMMdd").format(now);
        o.time = new SimpleDateFormat("HHmmss").format(now);
        o.ordId = o.date + o.time + String.format("%06d", ++seq);
        o.refNo = o.time + String.format("%06d", seq);
        o.authCode = digits(6);
        m.orders.add(o);
        return o;
    }

    /** Withdrawal from the cash page: trade password, limits, balance; paid out to the cash card. */
    Order withdraw(Member m, String amount, String password) {
        gate(m, GET_CASH);
        Card c = cashCard(m);
        need(m.txPwd != null, "00142");
        need(same(md5(nz(password) + "SELRELIA"), m.txPwd), "00914");
        BigDecimal amt = amount(amount);
        need(amt.compareTo(MIN_CASH) >= 0 && amt.compareTo(MAX_CASH) <= 0, "00901");
        need(m.balance.compareTo(amt) >= 0, "00913");
        m.balance = m.balance.subtract(amt);
        credit(c.cardId, amt);
        Order o = order(m, "提现", amt);
        o.pan = c.cardId;
        return o;
    }

    Card cashCard(Member m) {
        for (Card c : m.cards) {
            if ("10".equals(c.bindType)) {
                return c;
            }
        }
        throw new Fail("00916");
    }

    private void bindCashCard(Member m, String cardId, String bankId) {
        String[] bank = bank(bankId);
        String p = nz(cardId).replaceAll("\\D", "");
        need(bank != null && bank[2].indexOf('C') >= 0 && p.length() >= 12, "00912");
        m.cards.removeIf(c -> "10".equals(c.bindType));
        newCard(m, p, bank, "10");
    }

    private static Card newCard(Member m, String cardId, String[] bank, String bindType) {
        Card c = new Card();
        c.cardId = cardId;
        c.bankId = bank[0];
        c.bankName = bank[1];
        c.bindType = bindType;
        c.cardSeqNo = String.format("%03d", m.cards.size() + 1);
        m.cards.add(c);
        return c;
    }

    private Map<String, Object> memberFields(Map<String, Object> r, Member m, Session s) {
        List<Object> types = new ArrayList<Object>();
        for (String[] t : BUSINESS_TYPES) {
            types.add(item("businessType", t[0], "businessDesc", t[1]));
        }
        r.putAll(fields("csTelno", SERVICE_PHONE, "shareSessionId", s.sid, "tokenId", s.token,
                "memberId", m.memberId, "authList", authList(m), "gaCustId", m.verified ? "GA" + m.memberId : "",
                "fssCustId", m.bw ? "FS" + m.memberId : "", "mobileNo", m.loginId, "legalName", m.legalName,
                "idType", m.verified ? "01" : "", "idNo", m.idNo, "merchName", m.merchName, "devsId", m.devsId,
                "devId", m.devId, "isNeedTxpass", "1", "minCashAmt", money(MIN_CASH), "maxCashAmt", money(MAX_CASH),
                "authStat", m.verified ? "1" : "0", "isApprove", "1".equals(m.approveStat) ? "1" : "0",
                "isBw", m.bw ? "1" : "0", "businessTypeList", types, "cashBankList", bankList('C'),
                "payBankList", bankList('P'), "creditBankList", bankList('R')));
        return r;
    }

    private static List<Object> bankList(char kind) {
        List<Object> list = new ArrayList<Object>();
        for (String[] b : BANKS) {
            if (b[2].indexOf(kind) >= 0) {
                list.add(item("bankId", b[0], "bankName", b[1]));
            }
        }
        return list;
    }

    private void sendCode(String mobile, String purpose, String label) {
        String code = digits(6);
        smsCodes.put(mobile + "|" + purpose, code);
        lastSms.put(mobile, code);
        System.out.println("[stand-in SMS] to " + mobile + " (" + label + "): " + code);
    }

    /** A code is good once, for the mobile and purpose it was sent for. */
    private void checkCode(String mobile, String purpose, String code) {
        need(code != null && code.trim().equals(smsCodes.get(mobile + "|" + purpose)), "00906");
        smsCodes.remove(mobile + "|" + purpose);
    }

    // ---- the card side: banks by BIN, balances kept per card number ----

    static String[] bank(String bankId) {
        for (String[] b : BANKS) {
            if (b[0].equals(bankId)) {
                return b;
            }
        }
        return null;
    }

    /** The bank row and whether the BIN is a credit one: {row, "C"|"D"}, row null when unknown. */
    private static Object[] bin(String pan) {
        for (String[] b : BANKS) {
            for (int k = 3; k <= 4; k++) {
                for (String bin : b[k].split(",")) {
                    if (!bin.isEmpty() && pan.startsWith(bin)) {
                        return new Object[] { b, k == 4 ? "C" : "D" };
                    }
                }
            }
        }
        return new Object[] { null, pan.startsWith("4") || pan.startsWith("5") ? "C" : "D" };
    }

    static String bankName(String pan) {
        String[] b = (String[]) bin(pan)[0];
        return b == null ? "银联卡" : b[1];
    }

    static boolean isCredit(String pan) {
        return "C".equals(bin(pan)[1]);
    }

    /** A card the stand-in has not seen opens with OPENING_BALANCE. */
    private BigDecimal cardBalance(String pan) {
        if (!cardLedger.containsKey(pan)) {
            cardLedger.put(pan, OPENING_BALANCE);
        }
        return cardLedger.get(pan);
    }

    private void credit(String pan, BigDecimal amt) {
        cardLedger.put(pan, cardBalance(pan).add(amt));
    }

    private static String pan(String s) {
        String p = nz(s).replaceAll("\\D", "");
        need(p.length() >= 12, "00901");
        return p;
    }

    static String mask(String pan) {
        return pan.length() <= 10 ? pan : pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
    }

    static BigDecimal amount(String s) {
        BigDecimal a = null;
        try {
            a = new BigDecimal(nz(s).trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            // refused below
        }
        need(a != null && a.signum() > 0, "00901");
        return a;
    }

    static String[] fee(String type) {
        for (String[] f : FEE_TYPES) {
            if (f[0].equals(type)) {
                return f;
            }
        }
        return null;
    }

    private static String batchNo(Order o) {
        return "00" + o.date.substring(4);
    }

    /** Issuer answer for an IC card (tag 8A, "00" approved); nothing for a magnetic card. */
    private static String issuerData(Map<String, String> j) {
        return empty(j.get("iccData")) ? "" : "8A023030";
    }

    /** Key check value: first 4 bytes of the double-length 3DES key applied to 8 zero bytes. */
    private static String kcv(byte[] key) {
        return StandinCard.hex(Arrays.copyOf(StandinCard.tdes(key, new byte[8]), 4));
    }

    /** Notices file: one a line, "id|yyyyMMdd|title|text" ("\\n" in the text is a line break, "#" a comment). */
    private static List<String[]> loadNotices() {
        List<String[]> list = new ArrayList<String[]>();
        for (String p : new String[] { System.getProperty("standin.notices"), "stubs/notices.txt", "../stubs/notices.txt" }) {
            if (p != null && new File(p).isFile()) {
                try {
                    for (String line : Files.readAllLines(new File(p).toPath(), StandardCharsets.UTF_8)) {
                        String[] n = line.split("\\|", 4);
                        if (!line.startsWith("#") && n.length == 4 && n[1].matches("\\d{8}")) {
                            n[3] = n[3].replace("\\n", "\n");
                            list.add(n);
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + p, e);
                }
                list.sort((a, b) -> b[1].compareTo(a[1]));
                return list;
            }
        }
        System.out.println("[stand-in] no notices file (stubs/notices.txt or -Dstandin.notices=FILE)");
        return list;
    }

    // ---- small helpers ----

    static void need(boolean ok, String code) {
        if (!ok) {
            throw new Fail(code);
        }
    }

    /** respCode, respDesc for a refusal, then the given key/value pairs. */
    static Map<String, Object> reply(String code, Object... kv) {
        Map<String, Object> r = fields("respCode", code);
        if (!"000".equals(code)) {
            r.put("respDesc", text(code));
        }
        r.putAll(fields(kv));
        return r;
    }

    static Map<String, Object> fields(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]); // never a JSON null
        }
        return r;
    }

    static Map<String, String> item(String... kv) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            r.put(kv[i], nz(kv[i + 1]));
        }
        return r;
    }

    static String text(String code) {
        for (int i = 0; i < CODES.length; i += 2) {
            if (CODES[i].equals(code)) {
                return CODES[i + 1];
            }
        }
        return "交易失败(" + code + ")";
    }

    static String money(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Hashes from the app are hex of unknown case: compared ignoring case. */
    static boolean same(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            return StandinCard.hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
