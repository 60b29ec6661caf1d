/*
 * Loads the settings_v3.xml file from the app's private files directory with dom4j and turns each
 * module element under module_list into a typed list held in this object. loadFromLocal opens and
 * reads the file, then parseDocument reads the optional autotest block into a PairRange and
 * dispatches on each module's id attribute. parseItems turns a module's item children into
 * ConfigItem objects whose subclass is chosen by that same id, and parseDocument casts them back
 * to that subclass. Each recognized module replaces its list wholesale through a setter, except
 * modules 15 and 6, which go to empty hook methods. An exception during parsing stops parsing and
 * returns false, but lists set by earlier modules are kept.
 */
package app.netcheck.report;

import app.dnstest.RandomTextTask;
import app.net.dns.DnsRequest;
import app.net.download.CategoryEntry;
import app.net.traceroute.TracerouteCommand;
import app.ping.probe.PingConfig;
import app.ping.server.TypeEntry;
import app.probe.video.BitrateItem;
import app.speedtest.model.ServerConfig;
import app.task.browser.BrowserTarget;
import app.util.Logger;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DeviceConfig implements Serializable {

	private List<BrowserTarget> services = new ArrayList<BrowserTarget>();
	private List<DnsRequest> moduleItems = new ArrayList<DnsRequest>();
	/**
	 * Unlike the other lists, categoryItems and typeItems are created in the constructor rather
	 * than at the declaration.
	 */
	private List<CategoryEntry> categoryItems;
	private List<TypeEntry> typeItems;
	private List<BitrateItem> qualityItems = new ArrayList<BitrateItem>();
	private List<PingConfig> speedItems = new ArrayList<PingConfig>();
	/**
	 * Stays null until parseDocument runs; after that it is always a non-null PairRange, even when
	 * the file has no autotest element.
	 */
	private PairRange autoTest ;

	public DeviceConfig() {
		autoTest=null;
		categoryItems = new ArrayList<CategoryEntry>();
		typeItems = new ArrayList<TypeEntry>();
	}

	public void setAutoTest(PairRange autoTest) {
		this.autoTest = autoTest;
	}
	public PairRange getAutoTest() {
		return autoTest;
	}
	public void setServices(List<BrowserTarget> services) {
		this.services = services;
	}
	/**
	 * Created by parseItems for module 2; category comes from the catg attribute and stays "" when
	 * it is absent, and parseDocument drops such items.
	 */
	public class CategoryItem  extends ConfigItem{
		public CategoryItem() {
			super();
		}
		public String category = "";

	}
	/**
	 * Created for module 23; type comes from the type attribute and stays "" when it is absent.
	 */
	public class TypeItem  extends ConfigItem{
		public TypeItem() {
			super();
		}
		public String type = "";
	}
	/**
	 * Created for module 3; the three strings are read as required attributes and later go through
	 * Integer.parseInt, so a missing or non-numeric value fails the whole module or parse.
	 */
	public class QualityItem  extends ConfigItem{
		public QualityItem() {
			super();
		}
		public String quality;
		public String height;
		public String bitrate;
	}
	/**
	 * Created for module 5; week comes from the zhou attribute and parseDocument passes it to
	 * setIp.
	 */
	public class ScheduleItem  extends ConfigItem{
		public ScheduleItem() {
			super();
		}
		public String week = "";
	}
	/**
	 * Created for module 15; each field keeps the default shown here unless the item has an
	 * attribute of the same name.
	 */
	public class ProbeItem  extends ConfigItem{
		public ProbeItem() {
			super();
			// The default record type is chosen when the object is built from the static
			// ServerConfig.uploadEnabled: "AAAA" when true, "A" otherwise; a dType attribute still
			// overrides it.
			dType=ServerConfig.uploadEnabled?"AAAA":"A";
		}
		public boolean useTcp = false;
		public int port = 53;
		public String dType = "A";         //dType是dns查询的记录类型。
		public String dClass = "IN";       //dClass是dns查询的其他类
		public String dServer = "";
		public int timeout = 2000;
	}
	/**
	 * Base item used as-is for modules 7, 4 and 6. name is the required name attribute, value is
	 * the element text, and icon is "" rather than null when absent, which keeps the isEmpty
	 * checks in parseDocument from failing.
	 */
	public class ConfigItem {
		public String name;
		public String value;
		public String icon;
	}

	/**
	 * Returns false when the file is missing or is not readable XML; otherwise returns the result
	 * of parseDocument.
	 */
	public boolean loadFromLocal(Context context) {
		Logger.d("DeviceConfig", "DeviceConfig loadFromLocal");

		// Resolves to the same path that SettingsHelper downloads settings_v3.xml into, under
		// context.getFilesDir().
		File file = context.getFileStreamPath("settings_v3.xml");		//try to read from data/data
		if (!file.exists()){
			Logger.e("DeviceConfig", "settings_v3.xml not exist");
			return false;
		}

		SAXReader reader = new SAXReader();
		try {
			// keep external entities out of the downloaded settings file
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// A parser that rejects these features is only logged, and reading still goes ahead.
			Logger.e("DeviceConfig", e);
		}
		Document document = null;
		try {
			document = reader.read(file);
			// Merges adjacent text nodes so that later getText and getStringValue calls see each
			// text value as one piece.
			document.normalize();
		} catch (DocumentException e) {
			Logger.e("DeviceConfig", e);
			return false;
		}
		return parseDocument(document);
	}

	public boolean parseDocument(Document document){
		Logger.d("DeviceConfig", "parseDoc");
		try
		{
			Element rootElement = document.getRootElement();
			// 获取module_list下的元素列表
			Element moduleNode = (Element) rootElement.elements("module_list").get(0);
			// 获取module下的元素列表
			List<Element> modules = moduleNode.elements("module");
			final String moduleId = "id";
			List<Element>  autotest =rootElement.elements("autotest");
			// A fresh PairRange means flags missing from the file keep PairRange's defaults
			// instead of values from an earlier load.
			PairRange tempAutoTest=new PairRange();
			if (!autotest.isEmpty()) {
				Element node = (Element) autotest.get(0);
				if (node != null) {
					List<Element>  log_upload_enable =node.elements("log_upload_enable");
					//需要判断list是否有内容
				    if(!log_upload_enable.isEmpty()) {
						Element node_=  (Element) log_upload_enable.get(0);
						if (node_ != null) {
							// Boolean.valueOf is true only for "true" in any letter case: "TRUE"
							// gives true, "1" or "yes" gives false.
							tempAutoTest.setFlag(Boolean.valueOf(node_.getText()));
						}
					}

					List<Element>  log_upload_auto =node.elements("log_upload_auto");
					//需要判断list是否有内容
					if(!log_upload_auto.isEmpty()) {
						Element node_=  (Element) log_upload_auto.get(0);
						if (node_ != null) {
							tempAutoTest.setDisabled(Boolean.valueOf(node_.getText()));
						}
					}

					List<Element>  changsuo_mode =node.elements("changsuo_mode");
					//需要判断list是否有内容
					if(!changsuo_mode.isEmpty()) {
						Element node_=  (Element) changsuo_mode.get(0);
						if (node_ != null) {
							tempAutoTest.setReserved(Boolean.valueOf(node_.getText()));
						}
					}

					List<Element>  wifi_speedtest_thread =node.elements("wifi_speedtest_thread");
					//需要判断list是否有内容
					if(!wifi_speedtest_thread.isEmpty()) {
						Element node_ = (Element) wifi_speedtest_thread.get(0);
						if (node_ != null) {
							tempAutoTest.parseRange(node_.getText());
						}
					}
				}
			}
			setAutoTest(tempAutoTest);

			// Modules are handled in document order; if an id appears twice, the later module's
			// list replaces the earlier one.
			for (int i = 0; i < modules.size(); i++) {
				Element mod = modules.get(i);
				// A module without an id attribute throws here, which ends the whole parse with
				// false.
				String id = mod.attributeValue(moduleId).toString();
				if (id.equals("2")) {

					List<BrowserTarget> entries= new ArrayList<BrowserTarget>();
					// parseItems returns null when any item fails, and then the empty entries list
					// is stored, wiping the previous list for this module.
					List<ConfigItem> list = parseItems(mod, "2");
					if (list != null) {

						for (int j = 0; j < list.size(); j++) {
								BrowserTarget item = new BrowserTarget();
								CategoryItem catItem = (CategoryItem) list.get(j);
								// Items without a category are skipped.
								if(!catItem.category.isEmpty()){
									if (!catItem.icon.isEmpty()) item.setIcon(catItem.icon);
									item.setName(catItem.name);item.setUrl(catItem.value);
									item.setHost(catItem.category);
									entries.add(item);
								}
						}
						// Example: items with catg "", "web" and "video" give two entries, and the
						// "web" one becomes the default.
						if (!entries.isEmpty()) entries.get(0).setDefault(true);
					}
					setServices(entries);

				} else if (id.equals("15")) {		                    //parse probe config
					List<RandomTextTask> entries=new ArrayList<RandomTextTask>();
					List<ConfigItem> list = parseItems(mod, "15");
					if (list != null) {

						for (int j = 0; j < list.size(); j++) {
							RandomTextTask item = new RandomTextTask();
							ProbeItem pItem = (ProbeItem )list.get(j);
							// Each ProbeItem field is copied into one RandomTextTask setter; this
							// list is the only link between the XML attribute names and
							// RandomTextTask, so adding a field means changing both sides.
							item.setTag(pItem.name);
							item.replaceRandomDefault(pItem.value);
							item.setEnabled(pItem.useTcp);
							item.setCount(pItem.port);
							item.setTemplate(pItem.dType);
							item.setPrefix(pItem.dClass);
							item.setSuffix(pItem.dServer);
							item.setDelay(pItem.timeout);
							if (!pItem.icon.isEmpty()) item.setIcon(pItem.icon);
							entries.add(item);
						}
					}
					// handleProbeItems does nothing in this class, so these entries are only seen
					// by an override of it.
					handleProbeItems(entries);
				} else if (id.equals("7")) {
					List<DnsRequest> entries=new ArrayList<DnsRequest>();
					List<ConfigItem> list = parseItems(mod, "7");
					if (list != null) {

						for (int j = 0; j < list.size(); j++) {
							DnsRequest item = new DnsRequest();

							item.setValue(list.get(j).value);
							item.setName(list.get(j).name);
							if (!list.get(j).icon.isEmpty()) item.setIcon(list.get(j).icon);
							entries.add(item);
						}

					}

					setModuleItems(entries);
				}else if (id.equals("4")) {
					List<ConfigItem> list = parseItems(mod, "4");
					List<CategoryEntry> entries = new ArrayList<CategoryEntry>();
					if (list != null) {

						for (int j = 0; j < list.size(); j++) {
							CategoryEntry item = new CategoryEntry();
							item.setValue(list.get(j).value);
							item.setName(list.get(j).name);
							entries.add(item);
							if (!list.get(j).icon.isEmpty()) item.setIcon(list.get(j).icon);
						}
						if (!entries.isEmpty()) entries.get(0).setDefault(true);
					}
					setCategoryItems(entries);
				}else if (id.equals("23")) {
					List<TypeEntry> list = new ArrayList<TypeEntry>();
					List<ConfigItem> items = parseItems(mod, "23");
					if (items != null) {
						for (int j = 0; j < items.size(); j++) {
							TypeEntry item = new TypeEntry();
							TypeItem typeItem = (TypeItem) items.get(j);
							item.setName(items.get(j).name);
							String temp = items.get(j).value;
							// A value of "a,b,c" gives the types {"a","b","c"}; an empty value
							// leaves the types unset.
							if(!temp.isEmpty()) item.setTypes(temp.split(","));
							if (!typeItem.type.isEmpty()) item.setType(typeItem.type);
							if (!typeItem.icon.isEmpty()) item.setIcon(typeItem.icon);
							list.add(item);
						}
					}
					setTypeItems(list);
				} else if (id.equals("3")) {
					List<BitrateItem> entries=new ArrayList<BitrateItem>();
					List<ConfigItem> list = parseItems(mod, "3");
					if (list != null) {

						for (int j = 0; j < list.size(); j++) {
							BitrateItem item = new BitrateItem();
							QualityItem qualityItem = (QualityItem )list.get(j);
							item.setName(qualityItem.name);
							// The bar is escaped because split takes a regular expression; only
							// the text before the first bar is kept, so "u|x" stores "u", and a
							// value with no bar is kept whole.
							String[] temp = qualityItem.value.split("\\|");
							item.setValue(temp[0]);
							// A non-numeric quality, height or bitrate throws here and aborts all
							// remaining modules.
							item.setQuality(Integer.parseInt(qualityItem.quality));
							item.setHeight(Integer.parseInt(qualityItem.height));
							item.setBitrate(Integer.parseInt(qualityItem.bitrate));
							if (!qualityItem.icon.isEmpty()) item.setIcon(qualityItem.icon);
							entries.add(item);
						}
					}
					setQualityItems(entries);
				} else if (id.equals("5")) {
					List<PingConfig> entries = new ArrayList<PingConfig>();
					List<ConfigItem> list = parseItems(mod, "5");
					if (list != null) {

						for (int j = 0; j < list.size(); j++) {
							PingConfig config = new PingConfig();
							ScheduleItem sItem = (ScheduleItem )list.get(j);
							// Every ping entry gets the same fixed timeout of 3, whatever the file
							// says.
							config.setTimeout(3);
							config.setHost(list.get(j).value);
							config.setName(list.get(j).name);
							entries.add(config);
							if(!sItem.icon.isEmpty()) config.setIcon(sItem.icon);
							if(!sItem.week.isEmpty())config.setIp(sItem.week);
						}

					}
					setSpeedItems(entries);
				} else if (id.equals("6")) {
					List<TracerouteCommand> entries= new ArrayList<TracerouteCommand>();
					List<ConfigItem> list = parseItems(mod, "6");
					if (list != null) {
						for (int j = 0; j < list.size(); j++) {
							TracerouteCommand data = new TracerouteCommand();
							data.setHost(list.get(j).value);
							data.setName(list.get(j).name);
							if (!list.get(j).icon.isEmpty()) data.setIcon(list.get(j).icon);
							entries.add(data);
						}
					}
					// Like the probe entries, these reach only an override of handleListItems.
					handleListItems(entries);
				}

			}

		} catch (Exception e)
		{
			// Lists stored by modules before the failing one are left in place.
			Logger.e("DeviceConfig", e);
			return false;
		}
		return true;
	}

	public List<BrowserTarget> getServices() {
		return services;
	}
	/**
	 * The subclass is chosen only for ids 3, 15, 2, 5 and 23. Any exception, such as a missing
	 * name or quality attribute or a non-numeric port, returns null for the whole module rather
	 * than a partial list.
	 */
	public final List<ConfigItem> parseItems(Element module, String modId)
	{
		List<ConfigItem> entries = new ArrayList<ConfigItem>();
		try
		{

			List<Element> list = module.elements("item");
			for (int i = 0; i < list.size(); i++)
			{
				Element server = (Element) list.get(i);
				ConfigItem item = new ConfigItem();
				if (modId.equals("3")) {
					item = new QualityItem();
				} else if(modId.equals("15")){
					item = new ProbeItem();
				}else if(modId.equals("2")){
					item = new CategoryItem();
				} else if(modId.equals("5")) {
					item = new ScheduleItem();
				} else if(modId.equals("23")) {
					item = new TypeItem();
				}
				server.attributeValue("id").toString();
				item.name = server.attributeValue("name").toString();
				// getStringValue joins the text of the element and all its descendants.
				item.value = server.getStringValue().toString();
				item.icon = server.attributeValue("icon")!=null?server.attributeValue("icon").toString():"";
				if (item instanceof QualityItem) {
					QualityItem qualityItem = (QualityItem ) item;
					qualityItem.quality = server.attributeValue("quality").toString();
					qualityItem.height = server.attributeValue("height").toString();
					qualityItem.bitrate = server.attributeValue("bitrate").toString();
				}else if(item instanceof CategoryItem)
				{
					CategoryItem categoryItem = (CategoryItem) item;
					String temp = server.attributeValue("catg");
					if(temp!=null){
						categoryItem.category = temp;
					}
				}else if(item instanceof ScheduleItem)
				{
					ScheduleItem scheduleItem = (ScheduleItem) item;
					String temp = server.attributeValue("zhou");
					if(temp!=null){
						scheduleItem.week = temp;
					}
				}else if(item instanceof TypeItem)
				{
					TypeItem typeItem = (TypeItem) item;
					String temp = server.attributeValue("type");
					if(temp!=null){
						typeItem.type = temp;
					}
				}else if(item instanceof ProbeItem)
				{
					ProbeItem probeItem = (ProbeItem) item;
					String temp = server.attributeValue("useTcp");
					if(temp!=null){
						// parseBoolean treats anything other than "true" in any letter case as
						// false.
						probeItem.useTcp = Boolean.parseBoolean(temp);
					}
					temp = server.attributeValue("port");
					if(temp!=null){
						// A non-numeric port or timeout throws, and parseItems then returns null
						// for the module.
						probeItem.port = Integer.parseInt(temp);
					}
					temp = server.attributeValue("dType");
					if(temp!=null){
						probeItem.dType = temp;
					}
					temp = server.attributeValue("dClass");
					if(temp!=null){
						probeItem.dClass = temp;
					}
					temp = server.attributeValue("dServer");
					if(temp!=null){
						probeItem.dServer = temp;
					}
					temp = server.attributeValue("timeout");
					if(temp!=null){
						probeItem.timeout = Integer.parseInt(temp);
					}
				}
				entries.add(item);
			}
		} catch (Exception e)
		{
			Logger.e("DeviceConfig", e);
			return null;
		}
		return entries;
	}

	/**
	 * Left empty here; parseDocument calls it with the module 6 traceroute entries.
	 */
	public void handleListItems(List<TracerouteCommand> list){

	}

	/**
	 * Left empty here; parseDocument calls it with the module 15 entries.
	 */
	public void handleProbeItems(List<RandomTextTask> list){

	}

	public List<DnsRequest> getModuleItems() {
		return moduleItems;
	}

	public void setModuleItems(List<DnsRequest> moduleItems) {
		this.moduleItems = moduleItems;
	}

	public List<CategoryEntry> getCategoryItems() {
		return categoryItems;
	}

	public void setCategoryItems(List<CategoryEntry> categoryItems) {
		this.categoryItems = categoryItems;
	}

	public List<TypeEntry> getTypeItems() {
		return typeItems;
	}

	public void setTypeItems(List<TypeEntry> typeItems) {
		this.typeItems = typeItems;
	}

	public List<PingConfig> getSpeedItems() {
		return speedItems;
	}

	public void setSpeedItems(List<PingConfig> speedItems) {
		this.speedItems = speedItems;
	}

	public List<BitrateItem> getQualityItems() {
		return qualityItems;
	}

	public void setQualityItems(List<BitrateItem> qualityItems) {
		this.qualityItems = qualityItems;
	}
}
