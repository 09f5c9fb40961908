/*
 * Stand-in for the app's backend sign-in and payment service, which can't be had here.
 * This file: the plain HTML pages the app's WebViews load, drawn from the stand-in's state.
 * They talk to the app through its "jsInjectedObj" bridge and define the global setPassword(pw) it calls.
 */
package com.selrelia.standin;

import com.selrelia.standin.StandInServer.Fail;
import com.selrelia.standin.StandInServer.Member;
import com.selrelia.standin.StandInServer.Order;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class Pages {

    /** serviceType code, name and company suffix for each type the SDM page offers. */
    private static final String[][] SDM_TYPES = { { "water", "10", "水费", "自来水公司" },
            { "electricity", "20", "电费", "电力公司" }, { "gas", "30", "燃气费", "燃气公司" } };
    private static final String[][] CITIES = { { "310000", "上海市" }, { "110000", "北京市" }, { "440300", "深圳市" } };

    private Pages() {
    }

    /** Bills (getOrdHome): the member's orders, newest first. */
    static String orders(StandInServer s, Map<String, String> j) {
        try {
            Member m = s.auth(j);
            return page("订单明细", "<p>" + esc(m.merchName.isEmpty() ? m.loginId : m.merchName) + " 共 "
                    + m.orders.size() + " 笔</p>" + orderTable(m, m.orders.size()));
        } catch (Fail f) {
            return refused(f.code);
        }
    }

    /** Withdrawal (getCashHome): balance, cash card, limits; the trade password comes through appInput. */
    static String cash(StandInServer s, Map<String, String> j) {
        try {
            Member m = s.auth(j);
            s.gate(m, StandInServer.GET_CASH);
            String card;
            try {
                StandInServer.Card c = s.cashCard(m);
                card = esc(c.bankName) + " 尾号" + c.cardId.substring(c.cardId.length() - 4);
            } catch (Fail f) {
                card = "未绑定（" + StandInServer.text(f.code) + "）";
            }
            boolean hasPwd = m.txPwd != null;
            return page("提现", "<p>可提现余额：" + StandInServer.money(m.balance) + " 元</p><p>到账银行卡：" + card
                    + "</p><p>单笔 " + StandInServer.money(StandInServer.MIN_CASH) + " - "
                    + StandInServer.money(StandInServer.MAX_CASH) + " 元</p>"
                    + "<form id=\"f\" method=\"post\" action=\"withdraw\">" + hidden("sid", j.get("shareSessionId"))
                    + hidden("tok", j.get("tokenId")) + hidden("pw", "")
                    + "<input id=\"amt\" name=\"amt\" type=\"number\" step=\"0.01\" placeholder=\"提现金额\"></form>"
                    + "<button onclick=\"go()\">确认提现</button><script>function go(){"
                    + "if(!document.getElementById('amt').value){alert('请输入提现金额');return;}"
                    + (hasPwd ? "jsInjectedObj.appInput();" : "jsInjectedObj.setTradePwd();") + "}"
                    + "function setPassword(p){document.getElementById('pw').value=p;"
                    + "document.getElementById('f').submit();}</script>");
        } catch (Fail f) {
            return refused(f.code);
        }
    }

    /** The cash page's form: POST sid, tok, amt, pw (the clear trade password from setPassword). */
    static String withdraw(StandInServer s, Map<String, String> p) {
        Map<String, String> j = new HashMap<String, String>();
        j.put("shareSessionId", p.get("sid"));
        j.put("tokenId", p.get("tok"));
        try {
            Member m = s.auth(j);
            Order o = s.withdraw(m, p.get("amt"), p.get("pw"));
            return page("提现结果", "<p>提现成功：" + StandInServer.money(o.amount) + " 元</p><p>单号：" + o.ordId
                    + "</p><p>到账卡：" + StandInServer.mask(o.pan) + "</p><p>可提现余额："
                    + StandInServer.money(m.balance) + " 元</p>");
        } catch (Fail f) {
            if ("101".equals(f.code) || "095".equals(f.code) || "102".equals(f.code)) {
                return refused(f.code);
            }
            return page("提现失败", "<p>" + esc(StandInServer.text(f.code)) + "</p>"
                    + "<button onclick=\"history.back()\">返回</button>");
        }
    }

    /** My account (getBalanceHome): balance, cards and the latest orders. */
    static String account(StandInServer s, Map<String, String> j) {
        try {
            Member m = s.auth(j);
            s.gate(m, StandInServer.GET_ACCOUNT);
            return page("我的账户", "<p>户名：" + esc(m.legalName.isEmpty() ? "未实名" : m.legalName) + "</p><p>手机："
                    + m.loginId.substring(0, 3) + "****" + m.loginId.substring(7) + "</p><p>账户余额："
                    + StandInServer.money(m.balance) + " 元</p><p>已绑定银行卡：" + m.cards.size() + " 张</p>"
                    + "<p>最近交易</p>" + orderTable(m, 5));
        } catch (Fail f) {
            return refused(f.code);
        }
    }

    /** WeChat collection (weiXinDoPay, POST): makes a pending order for the amount and business type. */
    static String weixin(StandInServer s, Map<String, String> j) {
        try {
            Member m = s.auth(j);
            s.gate(m, StandInServer.WEIXIN);
            StandInServer.need(StandInServer.fee(j.get("businessType")) != null, "00901");
            BigDecimal amt = StandInServer.amount(j.get("ordAmt"));
            s.useFactor(m, j);
            Order o = s.order(m, "微信收款", amt);
            o.status = "待支付";
            return page("微信收款", "<p>收款金额：" + StandInServer.money(amt) + " 元</p><p>订单号：" + o.ordId
                    + "</p><p>状态：" + o.status + "，请付款人用微信完成付款</p>"
                    + "<button onclick=\"jsInjectedObj.closeNativeActivity()\">完成</button>");
        } catch (Fail f) {
            return refused(f.code);
        }
    }

    /** Pages under financeUrl: products, the utility-bill (SDM) pages and the protocols. */
    static String finance(StandInServer s, String sub, Map<String, String> p) {
        if (sub.startsWith("index/xieyi")) {
            return protocol(sub.substring("index/xieyi".length()), p.get("org_id"));
        }
        Map<String, String> j = new HashMap<String, String>();
        j.put("shareSessionId", p.get("sharedSessionId"));
        j.put("tokenId", p.get("tokenId"));
        try {
            if (!sub.equals("tty/account/index") && !sub.equals("slb/index/index") && !sub.startsWith("sdm/index/")) {
                return null;
            }
            Member m = s.auth(j);
            if (sub.equals("tty/account/index")) {
                return page("通通赢", "<p>活期理财，随存随取。</p><p>可用余额：" + StandInServer.money(m.balance) + " 元</p>");
            } else if (sub.equals("slb/index/index")) {
                return page("省了宝", "<p>余额自动增值，按日计息。</p><p>可用余额：" + StandInServer.money(m.balance) + " 元</p>");
            } else if (sub.equals("sdm/index/bill")) {
                return bill(s, p);
            }
            StringBuilder form = new StringBuilder("<form method=\"get\" action=\"bill\">")
                    .append(hidden("sharedSessionId", p.get("sharedSessionId"))).append(hidden("tokenId", p.get("tokenId")))
                    .append("<p><select name=\"type\">");
            for (String[] t : SDM_TYPES) {
                form.append("<option value=\"").append(t[0]).append("\">").append(t[2]).append("</option>");
            }
            form.append("</select> <select name=\"city\">");
            for (String[] c : CITIES) {
                form.append("<option value=\"").append(c[0]).append("\">").append(c[1]).append("</option>");
            }
            return page("水电煤缴费", form.append("</select></p><p><input name=\"billKey\" placeholder=\"缴费户号\"></p>")
                    .append("<button type=\"submit\">查询账单</button></form>").toString());
        } catch (Fail f) {
            return refused(f.code);
        }
    }

    /** This month's bill for a type, city and account number; paid bills (doPublicServicesPay) show as settled. */
    private static String bill(StandInServer s, Map<String, String> p) {
        String[] type = SDM_TYPES[0];
        for (String[] t : SDM_TYPES) {
            type = t[0].equals(p.get("type")) ? t : type;
        }
        String[] city = CITIES[0];
        for (String[] c : CITIES) {
            city = c[0].equals(p.get("city")) ? c : city;
        }
        String key = StandInServer.nz(p.get("billKey")).trim();
        if (!key.matches("[0-9A-Za-z]{6,20}")) {
            return page("水电煤缴费", "<p>请输入6-20位缴费户号</p><button onclick=\"history.back()\">返回</button>");
        }
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        if (s.paidBills.contains(billKey(type[1], key, month))) {
            return page(type[2] + "账单", "<p>户号 " + esc(key) + " 本期（" + month + "）账单已缴清</p>");
        }
        Map<String, Object> b = StandInServer.fields("ordAmt", billAmount(type[1], key, month), "type", type[0],
                "billKey", key, "billCityId", city[0], "billProjectId", "0" + type[1].charAt(0),
                "billProjectName", city[1] + type[3], "billDate", month, "contractNo", "HT" + key,
                "customerName", "户主" + key.substring(key.length() - 4));
        return page(type[2] + "账单", "<p>" + esc(city[1] + type[3]) + "</p><p>户号：" + esc(key) + "</p><p>账期："
                + month + "</p><p>应缴金额：" + b.get("ordAmt") + " 元</p><script>var bill=" + Json.write(b)
                + ";</script><button onclick=\"jsInjectedObj.payBySwipeCard(JSON.stringify(bill))\">刷卡缴费</button>");
    }

    static String billKey(String serviceType, String billKey, String billDate) {
        return StandInServer.nz(serviceType) + "|" + StandInServer.nz(billKey) + "|" + StandInServer.nz(billDate);
    }

    /** The amount owed, fixed by type, account number and month: 20.00 to 519.99. */
    static String billAmount(String serviceType, String billKey, String billDate) {
        int cents = 2000 + Math.floorMod(StandInServer.md5(billKey(serviceType, billKey, billDate)).hashCode(), 50000);
        return StandInServer.money(BigDecimal.valueOf(cents, 2));
    }

    private static String protocol(String n, String org) {
        String[] titles = { null, "实名认证服务协议", "快捷支付服务协议", null, "用户注册协议", null, "商户服务协议" };
        int i = StandInServer.num(n, 0);
        if (i <= 0 || i >= titles.length || titles[i] == null) {
            return null;
        }
        return page(titles[i], "<p>本协议由您与本平台（机构号 " + esc(org) + "）订立。您点击同意即表示已阅读并接受本协议全部条款。</p>"
                + "<p>平台依法保护您的个人信息，仅为提供本服务之目的使用。</p>");
    }

    static String yunCaiFu() {
        return page("云财富", "<p>企业网银服务已开通，可在此查询账户与办理转账。</p>");
    }

    private static String orderTable(Member m, int max) {
        if (m.orders.isEmpty()) {
            return "<p>暂无交易</p>";
        }
        StringBuilder t = new StringBuilder("<table><tr><th>时间</th><th>类型</th><th>金额</th><th>卡号</th><th>状态</th></tr>");
        for (int i = m.orders.size() - 1; i >= 0 && i >= m.orders.size() - max; i--) {
            Order o = m.orders.get(i);
            t.append("<tr><td>").append(o.date).append(' ').append(o.time).append("</td><td>").append(o.kind)
                    .append("</td><td>").append(StandInServer.money(o.amount)).append("</td><td>")
                    .append(StandInServer.mask(o.pan)).append("</td><td>").append(o.status).append("</td></tr>");
        }
        return t.append("</table>").toString();
    }

    /** A refused page hands over to the app: 101 → sessionTimeOut, 095 → remoteLogin, 102 → hasAuth. */
    private static String refused(String code) {
        String call = "101".equals(code) ? "sessionTimeOut" : "095".equals(code) ? "remoteLogin"
                : "102".equals(code) ? "hasAuth" : null;
        return page("提示", "<p>" + esc(StandInServer.text(code)) + "</p>" + (call == null ? ""
                : "<script>if(window.jsInjectedObj){jsInjectedObj." + call + "();}</script>"));
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}"
                + "table{border-collapse:collapse;width:100%}td,th{border-bottom:1px solid #ddd;padding:4px;font-size:13px}"
                + "</style></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    static String esc(String s) {
        return StandInServer.nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
