/*
 * Checks that a TLS peer's leaf certificate matches the requested host name. verify passes the
 * first peer certificate to matchCertificate, which sends IP-looking hosts to a text comparison
 * against IP subject alternative names and all other hosts to matchDnsName. matchDnsName tries
 * each DNS alternative name through matchDomain and uses the subject common name only when the
 * certificate has no DNS names at all. The class holds no mutable state, and its private
 * constructor leaves INSTANCE as the only instance.
 */
package com.net.http.tls.verifier;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

/**
 * 证书验证相关实现
 */
public final class CertHostnameVerifier implements HostnameVerifier {
    public static final CertHostnameVerifier INSTANCE = new CertHostnameVerifier(); //单例模式
    private static final Pattern HOST_PATTERN = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private CertHostnameVerifier() {
    }

    /**
     * 获取altName，证书中的选中字段
     */
    public static List<String> getSubjectAltNames(X509Certificate certificate) {
        // Type 7 (iPAddress) entries come first, then type 2 (dNSName), each in the order
        // getSubjectAlternativeNames returns them.
        List ipAddresses = CertHostnameVerifier.getAltNames(certificate, 7);
        List dnsNames = CertHostnameVerifier.getAltNames(certificate, 2);
        ArrayList<String> arrayList = new ArrayList<String>(ipAddresses.size() + dnsNames.size());
        arrayList.addAll(ipAddresses);
        arrayList.addAll(dnsNames);
        return arrayList;
    }

    /**
     * 获取AltNames
     */
    private static List<String> getAltNames(X509Certificate x509Certificate, int type) {
        ArrayList<String> arrayList = new ArrayList<String>();
        try {
            //返回Certificate中的subject alternative name字段
            Collection<List<?>> collection = x509Certificate.getSubjectAlternativeNames();
            if (collection == null) { //返回空AltNames
                return Collections.emptyList();
            }
            //检查SubjectAltNames中的项
            for (List<?> list : collection) {
                // Each entry is a list of type tag then value; null or shorter entries are skipped
                // instead of failing the whole lookup.
                if (list == null || list.size() < 2) {
                    continue;
                }
                Integer entryType = (Integer) list.get(0);
                // The null check must come before the comparison, because comparing an Integer
                // with an int unboxes it.
                if (entryType == null || entryType != type) {
                    continue;
                }
                // Callers in this class pass only 2 and 7, and for those types the value comes
                // back as a String.
                String s = (String) list.get(1);
                if (s == null) {
                    continue;
                }
                //返回不为空的项
                arrayList.add(s);
            }
            return arrayList;
        } catch (CertificateParsingException certificateParsingException) {
            // An unparsable extension is treated as having no names, so IP matching fails and DNS
            // matching falls back to the common name.
            return Collections.emptyList(); //返回空AltNames
        }
    }

    /**
     * 判断是否为IP
     */
    static boolean isIpAddress(String host) {
        //正则匹配
        return HOST_PATTERN.matcher(host).matches();
    }

    /**
     * 检查主机与证书字段中指定的匹配情况
     */
    private boolean matchDomain(String host, String name) {
        if (host == null || host.length() == 0 || host.startsWith(".")) return false; //无效subject alternative name字段
        if (host.endsWith("..")) return false; //无效subject alternative name字段
        if (name == null || name.length() == 0 || name.startsWith(".")) return false; //无效subject alternative name字段
        if (name.endsWith("..")) return false; //subject alternative name字段无效

        //说明字符串末尾没有点，添加点
        if (!host.endsWith(".")) {
            // Both sides get a trailing dot so an absolute name like "example.com." compares equal
            // to "example.com".
            host = host + '.';
        }
        if (!name.endsWith(".")) {
            name = name + '.';
        }
        // Only name is lowercased here; host arrives already lowercased from matchDnsName.
        name = name.toLowerCase(Locale.US);

        //如果name中没有通配符，需完全匹配
        if (!name.contains("*")) {
            return host.equals(name);
        }

        //当name字段中包含通配符时
        //通配符应该只出现在name的第一个字符
        if (!name.startsWith("*.")) {
            return false; //不能进行匹配，通配符位置有问题
        }
        //只允许一个通配符字符
        if (name.indexOf('*', 1) != -1) {
            return false; //只允许一个通配符
        }

        //通配符不匹配空字符串或精确域名字符串
        if (host.length() < name.length()) { //太短了
            return false;
        }

        //name仅为"*."时不匹配
        if ("*.".equals(name)) {
            return false;
        }

        //通配符后面的地方能不能精确匹配
        String suffix = name.substring(1);
        if (!host.endsWith(suffix)) {
            return false; //不匹配
        }

        //通配符只能匹配一级子域名
        int suffixStartIndexInHost = host.length() - suffix.length(); //name中通配符后缀在host中的起始索引
        if (suffixStartIndexInHost > 0 && host.lastIndexOf('.', suffixStartIndexInHost - 1) != -1) {
            return false; //至少还有一个点，就不成立
        }

        return true; //验证通过
    }

    /**
     * ip地址的匹配情况
     */
    private boolean matchIpAddress(String ipAddress, X509Certificate certificate) {
        // The host is compared as text with each IP alternative name, ignoring case, not as a
        // parsed address.
        List<String> altNames = getAltNames(certificate, 7);
        int altNamesSize = altNames.size();
        for (int i = 0; i < altNamesSize; i++) {
            if (ipAddress.equalsIgnoreCase(altNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * DNS名称匹配
     */
    private boolean matchDnsName(String host, X509Certificate x509Certificate) {
        String lowerHost = host.toLowerCase(Locale.US); //转换为小写
        //获取候选dnsName（存在subject alternative names字段中）
        boolean hasDnsNames = false; //标记值
        List<String> altNames = getAltNames(x509Certificate, 2);
        int altNamesSize = altNames.size();
        for (int i = 0; i < altNamesSize; i++) {
            //检查当前项
            hasDnsNames = true;
            if (this.matchDomain(lowerHost, altNames.get(i))) {
                return true; //匹配成功！
            }
        }
        //证书中没有DNS名称时，使用subject common name匹配
        if (!hasDnsNames) {
            X500Principal x500Principal = x509Certificate.getSubjectX500Principal(); //返回此证书的主题（subject）作为 X500Principal
            String commonName = new DistinguishedNameParser(x500Principal).findValue("cn"); //解析，返回查找的subject common name
            if (commonName != null) { //存在通用名称字段，进行匹配
                return this.matchDomain(lowerHost, commonName);
            }
        }
        return false; //不匹配
    }

    /**
     * 证书匹配
     */
    public boolean matchCertificate(String host, X509Certificate x509Certificate) {
        // IP literals are only matched against IP alternative names, never against DNS names or
        // the common name.
        if (CertHostnameVerifier.isIpAddress(host)) {
            return this.matchIpAddress(host, x509Certificate);
        }
        return this.matchDnsName(host, x509Certificate);
    }

    /**
     * sslSession验证
     */
    @Override
    public boolean verify(String host, SSLSession session) {
        // Only the first peer certificate, the peer's own, is checked, and it is cast to
        // X509Certificate.
        try {
            //进行匹配
            return this.matchCertificate(host, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException e) {
            // SSLPeerUnverifiedException is a subclass of SSLException, so a peer without
            // certificates gives false here.
            return false;
        }
    }
}
