/*
 * Expands a short Chinese region name into its full administrative form, either by appending the
 * matching suffix or by returning the full autonomous-region name.
 */
package app.util;

public class RegionName 
{
	public static String formatRegionName(String regionName)
	{
		// Names of four or more characters pass through unchanged, so "黑龙江省" stays as it is while
		// "浙江" becomes "浙江省". regionName must not be null.
		if (regionName.length() >= 4){
			return regionName;
		}
		
		if (regionName.equals("北京") || regionName.equals("天津") ||
				regionName.equals("上海") || regionName.equals("重庆")){
			return regionName + "市";
		}
		
		if (regionName.equals("辽宁") || regionName.equals("湖北") ||
				regionName.equals("四川") || regionName.equals("山西") ||
				regionName.equals("浙江") || regionName.equals("黑龙江") ||
				regionName.equals("江苏") || regionName.equals("陕西") ||
				regionName.equals("贵州") || regionName.equals("山东") ||
				regionName.equals("福建") || regionName.equals("安徽") ||
				regionName.equals("吉林") || regionName.equals("河北") ||
				regionName.equals("青海") || regionName.equals("云南") ||
				regionName.equals("江西") || regionName.equals("海南") ||
				regionName.equals("甘肃") || regionName.equals("湖南") ||
				regionName.equals("河南") || regionName.equals("广东")){
			return regionName + "省";
		}
		
		if (regionName.equals("广西")){
			return "广西壮族自治区";
		}
		
		if (regionName.equals("宁夏")){
			return "宁夏回族自治区";
		}
		
		if (regionName.equals("新疆")){
			return "新疆维吾尔自治区";
		}
		
		if (regionName.equals("内蒙古")){
			return "内蒙古自治区";
		}

		if (regionName.equals("西藏")){
			return "西藏自治区";
		}
		
		// A name that matches no list comes back unchanged, including an already suffixed
		// three-character name such as "浙江省".
		return regionName;
	}
}
