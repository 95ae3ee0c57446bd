/*
 * Decrypts a license text and checks it against the running host, keeping a result code and the
 * decrypted text. The first constructor reads the "AIConfigStr" server property or, failing that,
 * the license file from the config directory or /WEB-INF/; the second takes the bytes directly.
 * doCheck requires a version prefix, then either checks a trial end date or matches MAC, IP,
 * domain and core count against the content. errorMessage maps the negative codes to text, feature
 * getters search the decrypted content for marker strings, and the host IP and MAC lists are
 * captured once at construction.
 */
package valtator.server.admin.report;

import valtator.report.util.Function;
import valtator.server.AIServer;
import valtator.server.admin.ServerManager;
import valtator.server.util.AIEncryptor;
import valtator.server.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ReportLicense {
	
	/**
	 * 0 means the license passed; -1 remains when decryption or doCheck threw, and other negative
	 * values are the codes errorMessage names.
	 */
	public final int checkCode;
	private final String content;  // 실제라이선스내용, 체크시 넘어오는 라이선스파일의 내용
	
	public static final String licFileName = "AIViewer.txt";
	private final String TRIAL_STRING1 = "Trial 여부=TRUE";
	private final String TRIAL_STRING2 = "Trial 기간 만료일=";
	private final String DOMAIN_FLAG= "도메인 Flag=TRUE";
	private final String CONTEXT_FLAG= "Context Flag=TRUE";
	private final String MACADDRESS_FLAG = "mac address Flag=TRUE";
	private final String CORENUMBERS_FLAG = "core numbers Flag=TRUE";
	private final String serverIps[];
	private final String serverMacs[];
	
	public boolean domainCheck=false;
	
	public ReportLicense(AIServer server, HttpServletRequest req){
		byte[] licBytes = null;
		// The configuration property takes precedence over any license file.
		String str = server.serverConfig.getProperty("AIConfigStr");
		if(str==null){
			InputStream is = null;
			if(server.configDir==null){
				is = IOUtils.findResourceStream("/WEB-INF/", licFileName, server.context, false);
			}else{
				try{
					File configFile = new File(server.configDir, licFileName);
					is = new FileInputStream(configFile);
				}catch(FileNotFoundException ex){
				}
			}
			if(is!=null){
				try{
					licBytes = IOUtils.readStreamAll(is, -1);
				}catch(IOException ex){
				}
			}
		}else{
			licBytes = str.getBytes();
		}

		int code = -1;
		String decryptLicHash = null;
		if(licBytes==null){
			// No license bytes at all gives -1000, reported as license file not found.
			code = (-1000);
		}else{
			// The loop runs once: an exception breaks out before content is set, so content stays
			// null and checkCode stays -1.
			for(;;){
				String decryptLic;
				try{
					AIEncryptor aiEnc = new AIEncryptor(357215619);
					String charset = "euc-kr";
					decryptLic = aiEnc.decryptLicense(new String(licBytes, charset));
					code = doCheck(decryptLic, req);
				}catch(Exception ex){
					break;
				}
				decryptLicHash = decryptLic;
				break;
			}
		}
		checkCode = code;
		content = decryptLicHash;

		// The cache fields are still null at this point, so both calls read the network
		// interfaces; passing this satisfies their package-name check.
		serverIps = getServerAddresses(this);
		serverMacs = getServerMacAddresses(this);
	}
	
	public ReportLicense(byte[] licFileData, HttpServletRequest req){
		int code = -1;
		String decryptLicHash = null;
		for(;;){
			String decryptLic;
			try{
				AIEncryptor aiEnc = new AIEncryptor(357215619);
				String charset = "euc-kr";
				decryptLic = aiEnc.decryptLicense(new String(licFileData, charset));
				code = doCheck(decryptLic, req);
			}catch(Exception ex){
				break;
			}
			decryptLicHash = decryptLic;
			break;
		}
		checkCode = code;
		content = decryptLicHash;
		
		serverIps = getServerAddresses(this);
		serverMacs = getServerMacAddresses(this);
	}
	
	/**
	 * Only a ServerManager caller receives the decrypted text; any other caller gets null.
	 */
	public String getContent(Object callerObj){
		if(callerObj instanceof ServerManager) return content;
		else return null;
	}
	
	public String getContent(){
		return this.content;
	}
	
	/**
	 * Markers are tried in the order TYPE6, TYPE5, TYPE7, so content holding both TYPE5 and TYPE7
	 * gives 5; null content or no marker also gives 5.
	 */
	public int getChartType(){
		if(content==null)
			return 5;
		
		int idx = content.indexOf("Chart 사용종류=TYPE6");
		if (idx != -1)
			return 6;
		idx = content.indexOf("Chart 사용종류=TYPE5");
		if (idx != -1)
			return 5;
		idx = content.indexOf("Chart 사용종류=TYPE7");
		if (idx != -1)
			return 7;
		return 5;
	}
	
	/**
	 * This and the next two getters return true only when their marker appears anywhere in the
	 * content, and false for null content.
	 */
	public boolean getBarcode(){
		if(content==null)
			return false;
		
		int idx = content.indexOf("Barcode 사용여부=TRUE");
		if (idx != -1) return true;
		return false;
	}
	
	public boolean getXtab(){
		if(content==null)
			return false;
		
		int idx = content.indexOf("교차분석=TRUE");
		if (idx != -1) return true;
		return false;
	}
	
	public boolean getConvert(){
		if(content==null)
			return false;
		
		int idx = content.indexOf("화일첨부=TRUE");
		if (idx != -1) return true;
		return false;
	}
	
	private int doCheck(String content, HttpServletRequest req){
		if(content==null) return -1000;
		
		// The text must begin with this exact version string, otherwise -1009 is returned before
		// any host check.
		if(!content.startsWith("VERSION=6.5.0.1")) return -1009;  // 버전 체크
		int trialFlag = content.indexOf(TRIAL_STRING1);

		for(;;){
			if(trialFlag==-1){
				// When the MAC flag is present, any one local MAC, uppercased, must appear in the
				// content; bytes 00 1a 2b become "00-1a-2b" and are searched as "00-1A-2B".
				if(content.indexOf(MACADDRESS_FLAG) != -1) {
					ArrayList<String>macs = getMacAddr();
					int idx=-1;
					if(macs.size()==0) return -1001;
					for (int i=0;i<macs.size();i++) {
						idx = content.indexOf(macs.get(i).toUpperCase());
						if (idx != -1) {
							idx=1;
							break;
						} else {
							idx=-1;
						}
					}
					if(idx==-1)
						return -1001;
				}
				// The IP check always runs on the non-trial path: at least one non-loopback,
				// non-link-local address must appear in the content.
				int idx=-1;
				ArrayList<String>ips = getIpAddr();	
				if(ips.size()==0) return -1002;
				for (int i=0;i<ips.size();i++) {
					idx = content.indexOf(ips.get(i));
					if (idx != -1) {
						idx=1;
						break;
					} else {
						idx=-1;
					}
				}
				if (idx==-1) return -1002;

				if(content.indexOf(DOMAIN_FLAG)!=-1){
					// Without a request the server name is unknown, so domainCheck is set and the
					// check is left to a later doCheckDomain call.
					if(req!=null){
						String domainName = req.getServerName();
						if(content.indexOf(domainName)==-1) return -1003;
					}else{
						this.domainCheck=true;
					}
				}

				if(content.indexOf(CORENUMBERS_FLAG)!=-1){
					int cores = getCores();
					// Only the first CRLF-separated line containing "core numbers=" is used, and
					// the value is read from the position just past that key's length; e.g. "core
					// numbers=8" on a 16-processor host returns -1008.
					String[] lines = content.split("\r\n");
					for(int i=0; i<lines.length; i++){
						String line = lines[i];
						if(line.indexOf("core numbers=")!=-1){
							String core = line.substring("core numbers=".length());
							int allowedCore = Function.atoi(core);
							if(cores>allowedCore)
								return (-1008);
							break;
						}
					}
				}
				return 0 ;
			}
			
			// On the trial path the eight characters after the end-date key are compared as text
			// with today's yyyyMMdd string, which orders correctly because both are fixed-width
			// digits; today later than the stored date gives -1007.
			int trialFlag2 = content.indexOf(TRIAL_STRING2);
			if(trialFlag2==-1) return -1006;
			int startIdx = trialFlag2+TRIAL_STRING2.length();
			String dateStr = content.substring(startIdx, startIdx+8);
			String todayStr = SystemDate("yyyyMMdd");
			if(todayStr.compareTo(dateStr)>0) return -1007;
			return 0;
		}
	}
	
	/**
	 * Codes 0 and -1 have no message and yield the empty string.
	 */
	public String errorMessage(){
		switch(checkCode){
		case -1001:
			return "#1110 mac address mismatch";
		case -1002:
			return "#1115 ip address mismatch";
		case -1003:
			return "#1120 domain name mismatch";
		case -1004:
			return "#1125 context sub mismatch";
		case -1005:
			return "#1130 referer mismatch";
		case -1006:
			return "#1135 Trial information mismatch";
		case -1007:
			return "#1140 Trial  expired";
		case -1008:
			return "#1145 cpu cores over";
		case -1009:
			return "#1150 license file version mismatch";
		case -1000:
			return "#1105 license file not found";
		default:
				return "";
		}
		
	}
	
	/**
	 * Repeats the domain test for a given request: the request's server name must appear in the
	 * content when the domain flag is set.
	 */
	public int doCheckDomain(HttpServletRequest req){
		if(req!=null && content.indexOf(DOMAIN_FLAG)!=-1){
			String domainName = req.getServerName();
			if(content.indexOf(domainName)==-1) return -1003;
		}
		return 0;
	}	

	/**
	 * Collects every non-loopback, non-link-local address; a SocketException returns whatever was
	 * gathered so far, possibly an empty list, which doCheck reports as -1002.
	 */
	private ArrayList<String> getIpAddr(){
		ArrayList<String> ipAddr = new ArrayList<String>();
		try { 
			Enumeration<NetworkInterface> enumeration = NetworkInterface
					.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface network = enumeration.nextElement();
				Enumeration<InetAddress> inetes = network.getInetAddresses();
				while (inetes.hasMoreElements()) {
					InetAddress netaddress = inetes.nextElement();
					if (!netaddress.isLoopbackAddress()
						&& !netaddress.isLinkLocalAddress())
					ipAddr.add(netaddress.getHostAddress().toString());
				}
			}
		} catch (SocketException ex) {}
		return ipAddr;
	}
	
	public String[] getServerAddresses(Object caller) {
		// Callers outside the valtator.server. packages get null.
		if(!caller.getClass().getName().startsWith("valtator.server.")) return null;
		
		// After construction the cached array is returned, and a null cache is recomputed on each
		// call.
		if(this.serverIps!=null)
			return this.serverIps;
		
		ArrayList<String> serverIpAddrs = getIpAddr();

		if(serverIpAddrs==null || serverIpAddrs.size()==0)
			return null;
		else
			return (String[])serverIpAddrs.toArray(new String[serverIpAddrs.size()]);
	}
	
	public String[] getServerMacAddresses(Object caller) {
		if(!caller.getClass().getName().startsWith("valtator.server.")) return null;
		if(this.serverMacs!=null)
			return this.serverMacs;
		
		ArrayList<String> serverMacAddrs = getMacAddr();

		if(serverMacAddrs==null || serverMacAddrs.size()==0)
			return null;
		else{
			// The set drops duplicate MAC strings, so the returned order is not that of the
			// interfaces.
			Set<String> hashSerMacAddrs = new HashSet<String>(serverMacAddrs);
			return (String[])hashSerMacAddrs.toArray(new String[hashSerMacAddrs.size()]);
		}
	}

	private ArrayList<String>getMacAddr(){
		ArrayList<String>MacAddr = new ArrayList<String>();
		int loop =0;
		try {
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
			if(enumeration ==null)	return MacAddr;
			while(enumeration.hasMoreElements()){
				NetworkInterface netInf = enumeration.nextElement();
				// Loopback and virtual interfaces and those without a hardware address are
				// skipped.
				if(netInf.isLoopback() || netInf.isVirtual()) continue; //local ip filter
					byte[] mac = netInf.getHardwareAddress();
					if(mac ==null) continue;
					String Mac1 = "";
					String Mac2 ="";
					String Mac3 ="";
					for(loop=0;loop<mac.length;loop++){
						// %h on a non-negative int prints its lowercase hex value, so byte 0x0A
						// gives "a", padded below to "0a"; bytes are joined with '-'.
						Mac1 = String.format("%h", mac[loop] & 0xFF);
						if(Mac1.length()==1)
							Mac2 += "0" + Mac1  ;
						else
							Mac2 += Mac1 ;

						if(loop <mac.length-1)	 Mac2 += "-";					
					}
					Mac3 = Mac2;
					MacAddr.add(Mac3);
					continue;
			}
		} catch	 (SocketException e) {}
		catch	 (Throwable e) { }
	return MacAddr;
	}

	public int getCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Formats the current date in the default time zone with the given SimpleDateFormat pattern.
	 */
	private String SystemDate(String type) {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sm = new SimpleDateFormat(type);
		return sm.format(c.getTime());
	}
}
