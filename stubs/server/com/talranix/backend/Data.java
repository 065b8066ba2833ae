// Stand-in for the app's unavailable backend: the seed data (regions, catalogue, ads, pages, images).
package com.talranix.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

final class Data {
	private Data() {
	}

	/** Regions with 6-digit codes: id, parent id ("" for a province), title, and for a city the letter it sorts under. 东莞市 has no districts. */
	static final String[][] AREAS = {
		{"440000", "", "广东省"},
		{"440300", "440000", "深圳市", "S"}, {"440305", "440300", "南山区"}, {"440304", "440300", "福田区"},
		{"440100", "440000", "广州市", "G"}, {"440106", "440100", "天河区"},
		{"441900", "440000", "东莞市", "D"},
		{"110000", "", "北京市"},
		{"110100", "110000", "北京市", "B"}, {"110105", "110100", "朝阳区"},
	};

	/** The parent name that the category list asks for, and its categories: sid, name. */
	static final String CATEGORY_PARENT = "服务分类";
	static final String[][] CATEGORIES = {{"cat01", "墙纸安装"}, {"cat02", "墙布安装"}, {"cat03", "壁画安装"}};

	/** Services (sid srv01.., image img/serviceN.png): category sid, title, discount, total, unit, content, specs. */
	static final String[][] SERVICES = {
		{"cat01", "纯纸墙纸铺贴", "12", "15", "平方", "含基膜处理，环保胶水", "普通纯纸:12,加厚纯纸:15"},
		{"cat01", "无纺布墙纸铺贴", "14", "14", "平方", "透气不发霉，适合卧室", ""},
		{"cat01", "PVC墙纸铺贴", "10", "12", "平方", "耐擦洗，适合厨卫", "标准PVC:10,加厚PVC:13"},
		{"cat01", "儿童房墙纸铺贴", "16", "20", "平方", "环保材料，无异味", ""},
		{"cat01", "旧墙纸铲除", "6", "6", "平方", "铲除旧纸并清理墙面", ""},
		{"cat01", "墙纸局部修补", "80", "100", "处", "起边、破损局部修补", ""},
		{"cat01", "天花墙纸铺贴", "18", "22", "平方", "吊顶天花专业铺贴", "平顶:18,造型顶:25"},
		{"cat01", "背景墙墙纸铺贴", "200", "240", "面", "电视或沙发背景墙整面铺贴", ""},
		{"cat02", "无缝墙布安装", "25", "30", "平方", "整幅无缝，立体美观", "普通无缝:25,高精密无缝:32"},
		{"cat02", "提花墙布安装", "28", "28", "平方", "提花工艺，质感厚重", ""},
		{"cat02", "刺绣墙布安装", "35", "40", "平方", "刺绣墙布专业施工", "单色刺绣:35,多色刺绣:42"},
		{"cat02", "旧墙布拆除", "8", "8", "平方", "拆除旧墙布并清理", ""},
		{"cat02", "墙布清洗", "5", "6", "平方", "上门清洗去污", ""},
		{"cat02", "卧室整间墙布", "600", "680", "间", "二十平方以内卧室包工", ""},
		{"cat02", "墙布接缝修补", "60", "60", "处", "接缝开裂修补", ""},
		{"cat03", "定制壁画安装", "40", "45", "平方", "按图定制，整幅安装", "油画布:40,丝绸布:48"},
		{"cat03", "3D壁画安装", "45", "50", "平方", "立体效果壁画", ""},
		{"cat03", "电视背景壁画", "300", "350", "幅", "整幅电视背景壁画安装", ""},
		{"cat03", "手绘壁画修补", "120", "150", "处", "手绘壁画局部修补", ""},
		{"cat03", "儿童房卡通壁画", "260", "260", "幅", "卡通主题整幅壁画", "小幅:260,大幅:380"},
	};

	/** Banner ads of the slot 首页导航: sid, img, title, url. */
	static final String AD_SLOT = "首页导航";
	static final String[][] ADS = {
		{"ad01", "img/ad1.png", "墙纸安装限时优惠", ""},
		{"ad02", "img/ad2.png", "墙布安装师傅上门", ""},
		{"ad03", "img/ad3.png", "定制壁画免费设计", ""},
	};

	/** version.xml entries other than OrdMinPrice and AndroidVersion. */
	static final String ORD_MIN_PRICE = "50";
	static final String TEL_MOBILE = "[{\"title\":\"400-800-1234\"},{\"title\":\"www.talranix.example\"}]";
	static final String WALL_SPEC = "{\"ListObjs\":[{\"dat\":\"标准\",\"tag\":\"12\"},{\"dat\":\"加厚\",\"tag\":\"18\"}]}";

	/** The ComHtmlPage pages by name. */
	static final Map<String, String> PAGES = Map.of(
		"AboutUS", page("关于我们", "<p>我们提供墙纸、墙布与壁画的上门安装服务。</p><p>专业师傅，明码标价，售后无忧。</p>"),
		"ServiceAgreementAPP", page("用户协议", "<p>1. 用户应提供真实的联系方式与服务地址。</p><p>2. 订单支付后由平台分配师傅上门服务。</p>"),
		"ServiceAgreement", page("服务协议", "<p>1. 师傅应按预约时间上门服务。</p><p>2. 违反平台规则的师傅将被暂停接单。</p>"),
		"BeMatter", page("预约须知", "<p>1. 请提前一天预约。</p><p>2. 订单金额低于起步价时按起步价收取。</p>"),
		"PlatRule", page("师傅规则", "<p>1. 接单后请按时上门。</p><p>2. 服务完成后请提醒用户验收。</p>"),
		"PlatAgreement", page("师傅服务协议", "<p>师傅须通过平台审核后方可接单。</p>"));

	private static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
			+ body + "</body></html>";
	}

	/** The seed images, made once: one solid PNG per service, per ad, and the system avatar. */
	static final Map<String, byte[]> IMAGES = new HashMap<>();
	static {
		for (int i = 1; i <= SERVICES.length; i++)
			IMAGES.put("img/service" + i + ".png", png(0x305080 + i * 0x0a0604));
		for (int i = 1; i <= ADS.length; i++)
			IMAGES.put("img/ad" + i + ".png", png(0xc04030 + i * 0x002a10));
		IMAGES.put("img/system.png", png(0x2a8a4a));
	}

	private static byte[] png(int rgb) {
		BufferedImage im = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				im.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
