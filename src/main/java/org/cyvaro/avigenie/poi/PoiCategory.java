/*
 * Builds and caches two static lookup tables for place-of-interest categories: a map from a
 * numeric category code to a named category with an icon index, and an ordered list of named
 * groups that each hold an array of such codes. Each table is filled on the first call to its
 * accessor and then reused, so later calls return the same objects. A caller can walk the group
 * list, read each group's codes and look each code up in the map to get its name. The map reads
 * two localized strings on its first build, so it needs an application context then, while the
 * group list does not.
 */
package org.cyvaro.avigenie.poi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cyvaro.avigenie.AppHelper;
import org.cyvaro.nearbyonline.R;

/**
 * One class serves two shapes. A leaf category, made by the three-argument constructor, carries a
 * category id and an icon index but no codes. A group, made by the two-argument constructor,
 * carries codes and leaves the id and icon index at zero. Both constructors are private, so the
 * only instances are the ones built in the two static accessors below.
 */
public final class PoiCategory
{
	/**
	 * Cache from Integer code to leaf category. It stays null until getCategoryMap first runs, and
	 * that null is how the method knows it still has to build the map.
	 */
	private static HashMap categoryMap = null;
	/**
	 * Cache of group categories in the order they are added. It is null until getCategoryGroups
	 * first runs.
	 */
	private static ArrayList categoryGroups = null;

	/**
	 * Most entries use a fixed English string here. For map keys 0 and 1 it is a string read from
	 * the app's resources when the map is built.
	 */
	private String name;

	/**
	 * Set only by the leaf constructor; groups keep the default 0.
	 */
	private int categoryId;

	/**
	 * Many leaf categories share one value, for example 14 for most store types and 162 for Bus
	 * Stop and Bus Station. Groups keep 0.
	 */
	private int iconIndex;

	/**
	 * Holds the codes of the categories in a group, in the order written below. It stays null for
	 * every leaf category, so a caller must check it before iterating.
	 */
	private int codes[];

	/**
	 * Used only to fill the map; codes stays null.
	 */
	private PoiCategory(final String name, final int categoryId, final int iconIndex)
	{
		this.name = name;
		this.categoryId = categoryId;
		this.iconIndex = iconIndex;
	}

	/**
	 * Used only to fill the group list. categoryId and iconIndex stay 0, and the given array is
	 * stored as the field without copying.
	 */
	private PoiCategory(final String name, final int codes[])
	{
		this.name = name;
		this.codes = codes;
	}

	public final String getName()
	{
		return this.name;
	}

	/**
	 * Returns the stored array itself, so an element changed by one caller is seen by every later
	 * caller of the same group. For a leaf category it returns null.
	 */
	public final int[] getCodes()
	{
		return this.codes;
	}

	/**
	 * Builds the map on the first call and returns the same HashMap on every later call. Lookups
	 * need Integer keys: getCategoryMap().get(new Integer(9565)) gives the category named
	 * "Pharmacy" with icon index 202. A code missing from the table gives null, not the key 0
	 * category, so a caller that wants a fallback must fetch key 0 itself.
	 */
	public static HashMap getCategoryMap()
	{
		// The map is never rebuilt after this block, so the localized names for keys 0 and 1 keep
		// the language that was in effect at the first call.
		if (PoiCategory.categoryMap == null)
		{
			PoiCategory.categoryMap = new HashMap();
			// AppHelper.getAppContext() must return a usable context by the time of the first
			// call. Code 0 is also the first code listed in the "Miscellaneous." group.
			PoiCategory.categoryMap.put(new Integer(0), new PoiCategory(AppHelper.getAppContext().getString(R.string.poi_unknown), 0, 40));
			// Key 1 stores categoryId 0, the same id as key 0, so the id alone does not tell these
			// two entries apart. Both also use icon index 40.
			PoiCategory.categoryMap.put(new Integer(1),	new PoiCategory(AppHelper.getAppContext().getString(R.string.place), 0, 40));
			
			// From here on, each entry passes its own key as the categoryId. HashMap.put replaces
			// the earlier value for a repeated key, so a new line that reuses an existing code
			// would overwrite that category. The order of these lines has no effect on lookups.
			PoiCategory.categoryMap.put(new Integer(9986), new PoiCategory("Home Improvement and Hardware Store", 9986, 14));
			PoiCategory.categoryMap.put(new Integer(7389), new PoiCategory("Tourist Information", 7389, 61));
			PoiCategory.categoryMap.put(new Integer(7929), new PoiCategory("Performing Arts", 7929, 18));
			PoiCategory.categoryMap.put(new Integer(6000), new PoiCategory("Bank", 6000, 101));
			PoiCategory.categoryMap.put(new Integer(9560), new PoiCategory("Home Speciality Store", 9560, 14));
			PoiCategory.categoryMap.put(new Integer(9537), new PoiCategory("Clothing Store", 9537, 14));
			PoiCategory.categoryMap.put(new Integer(9562), new PoiCategory("Flowers and Jewelry", 9562, 14));
			PoiCategory.categoryMap.put(new Integer(9563), new PoiCategory("Gift, Antique, and Art", 9563, 14));
			PoiCategory.categoryMap.put(new Integer(9564), new PoiCategory("Optical", 9564, 14));
			PoiCategory.categoryMap.put(new Integer(9565), new PoiCategory("Pharmacy", 9565, 202));
			PoiCategory.categoryMap.put(new Integer(9566), new PoiCategory("Record, Cd, and Video", 9566, 14));
			PoiCategory.categoryMap.put(new Integer(7510), new PoiCategory("Rental Car Agency", 7510, 38));
			PoiCategory.categoryMap.put(new Integer(9568), new PoiCategory("Sporting Goods", 9568, 14));
			PoiCategory.categoryMap.put(new Integer(9569), new PoiCategory("Wine and Liquor", 9569, 14));
			PoiCategory.categoryMap.put(new Integer(9575), new PoiCategory("Bowling Alley", 9575, 222));
			PoiCategory.categoryMap.put(new Integer(9708), new PoiCategory("Public Transit Access", 9708, 162));
			PoiCategory.categoryMap.put(new Integer(9988), new PoiCategory("Office Supply and Service Store", 9988, 14));
			PoiCategory.categoryMap.put(new Integer(9989), new PoiCategory("Taxi Stand", 9989, 166));
			PoiCategory.categoryMap.put(new Integer(5511), new PoiCategory("Auto Dealerships", 5511, 38));
			PoiCategory.categoryMap.put(new Integer(9987), new PoiCategory("Consumer Electronics Store", 9987, 14));
			PoiCategory.categoryMap.put(new Integer(5512), new PoiCategory("Auto Dealership-Used Cars", 5512, 38));
			PoiCategory.categoryMap.put(new Integer(5999), new PoiCategory("Historical Monument", 5999, 6));
			PoiCategory.categoryMap.put(new Integer(9707), new PoiCategory("Public Transit Stop", 9707, 162));
			PoiCategory.categoryMap.put(new Integer(4130), new PoiCategory("Bus Stop", 4130, 162));
			PoiCategory.categoryMap.put(new Integer(7522), new PoiCategory("Park and Ride", 7522, 261));
			PoiCategory.categoryMap.put(new Integer(9572), new PoiCategory("Race Track", 9572, 82));
			PoiCategory.categoryMap.put(new Integer(7520), new PoiCategory("Open Parking", 7520, 26));
			PoiCategory.categoryMap.put(new Integer(7521), new PoiCategory("Garage Parking", 7521, 26));
			PoiCategory.categoryMap.put(new Integer(9577), new PoiCategory("Recreation Center", 9577, 22));
			PoiCategory.categoryMap.put(new Integer(9576), new PoiCategory("Sports Activities", 9576, 22));
			PoiCategory.categoryMap.put(new Integer(4482), new PoiCategory("Ferry Terminal", 4482, 163));
			PoiCategory.categoryMap.put(new Integer(9574), new PoiCategory("Health Club", 9574, 22));
			PoiCategory.categoryMap.put(new Integer(7897), new PoiCategory("Rest Area", 7897, 26));
			PoiCategory.categoryMap.put(new Integer(9579), new PoiCategory("Dentist", 9579, 20));
			PoiCategory.categoryMap.put(new Integer(9578), new PoiCategory("Attorney", 9578, 153));
			PoiCategory.categoryMap.put(new Integer(8231), new PoiCategory("Library", 8231, 32));
			PoiCategory.categoryMap.put(new Integer(9999), new PoiCategory("Border Crossing", 9999, 160));
			// Codes such as 9998 here, along with 4444, 4580, 9590, key 1 and 900 to 905, are in
			// the map but in no group. A direct lookup finds them, but walking the groups never
			// reaches them.
			PoiCategory.categoryMap.put(new Integer(9998), new PoiCategory("Hamlet", 9998, 40));
			PoiCategory.categoryMap.put(new Integer(9991), new PoiCategory("Industrial Zone", 9991, 341));
			PoiCategory.categoryMap.put(new Integer(9993), new PoiCategory("Embassy", 9993, 30));
			PoiCategory.categoryMap.put(new Integer(9992), new PoiCategory("Place of Worship", 9992, 36));
			PoiCategory.categoryMap.put(new Integer(9995), new PoiCategory("Bookstore", 9995, 14));
			PoiCategory.categoryMap.put(new Integer(9994), new PoiCategory("County Council", 9994, 30));
			PoiCategory.categoryMap.put(new Integer(9715), new PoiCategory("Military Base", 9715, 40));
			PoiCategory.categoryMap.put(new Integer(9714), new PoiCategory("Cargo Centre", 9714, 40));
			PoiCategory.categoryMap.put(new Integer(9573), new PoiCategory("Golf Practice Range", 9573, 81));
			PoiCategory.categoryMap.put(new Integer(3578), new PoiCategory("ATM", 3578, 10));
			PoiCategory.categoryMap.put(new Integer(6512), new PoiCategory("Shopping Centre", 6512, 141));
			PoiCategory.categoryMap.put(new Integer(9571), new PoiCategory("Theater", 9571, 18));
			PoiCategory.categoryMap.put(new Integer(9570), new PoiCategory("Boating", 9570, 84));
			PoiCategory.categoryMap.put(new Integer(4493), new PoiCategory("Marina", 4493, 164));
			PoiCategory.categoryMap.put(new Integer(7538), new PoiCategory("Auto Service and Maintenance", 7538, 38));
			PoiCategory.categoryMap.put(new Integer(9548), new PoiCategory("Variety Store", 9548, 14));
			PoiCategory.categoryMap.put(new Integer(9549), new PoiCategory("Garden Center", 9549, 14));
			PoiCategory.categoryMap.put(new Integer(9546), new PoiCategory("Discount Store", 9546, 14));
			PoiCategory.categoryMap.put(new Integer(9547), new PoiCategory("Other General Merchandise", 9547, 14));
			PoiCategory.categoryMap.put(new Integer(9544), new PoiCategory("Money Transferring Service", 9544, 10));
			PoiCategory.categoryMap.put(new Integer(9545), new PoiCategory("Department Store", 9545, 14));
			PoiCategory.categoryMap.put(new Integer(9542), new PoiCategory("Check Cashing Service", 9542, 10));
			PoiCategory.categoryMap.put(new Integer(9543), new PoiCategory("Currency Exchange", 9543, 10));
			PoiCategory.categoryMap.put(new Integer(9540), new PoiCategory("Specialty Clothing Store", 9540, 14));
			PoiCategory.categoryMap.put(new Integer(9541), new PoiCategory("WOMEN'S Apparel", 9541, 14));
			PoiCategory.categoryMap.put(new Integer(5000), new PoiCategory("Business Facility", 5000, 34));
			PoiCategory.categoryMap.put(new Integer(9528), new PoiCategory("Road Assistance", 9528, 38));
			PoiCategory.categoryMap.put(new Integer(9529), new PoiCategory("Funeral Director", 9529, 15));
			PoiCategory.categoryMap.put(new Integer(9524), new PoiCategory("Synagogue", 9524, 36));
			PoiCategory.categoryMap.put(new Integer(9525), new PoiCategory("Government Offices", 9525, 30));
			PoiCategory.categoryMap.put(new Integer(9526), new PoiCategory("Pre-school", 9526, 32));
			PoiCategory.categoryMap.put(new Integer(9527), new PoiCategory("Fire Department", 9527, 30));
			PoiCategory.categoryMap.put(new Integer(9520), new PoiCategory("Local Transit", 9520, 162));
			PoiCategory.categoryMap.put(new Integer(9521), new PoiCategory("Travel Agent and Ticketing", 9521, 6));
			PoiCategory.categoryMap.put(new Integer(9522), new PoiCategory("Truck Stop/Plaza", 9522, 26));
			PoiCategory.categoryMap.put(new Integer(9523), new PoiCategory("Church", 9523, 36));
			PoiCategory.categoryMap.put(new Integer(8699), new PoiCategory("Automobile Club", 8699, 38));
			PoiCategory.categoryMap.put(new Integer(8200), new PoiCategory("Higher Education", 8200, 321));
			// Codes 900 to 905 also use the code itself as the icon index, unlike the entries
			// around them.
			PoiCategory.categoryMap.put(new Integer(902), new PoiCategory("Destination", 902, 902));
			PoiCategory.categoryMap.put(new Integer(903), new PoiCategory("Via", 903, 903));
			PoiCategory.categoryMap.put(new Integer(900), new PoiCategory("User", 900, 900));
			PoiCategory.categoryMap.put(new Integer(5813), new PoiCategory("Nightlife", 5813, 12));
			PoiCategory.categoryMap.put(new Integer(904), new PoiCategory("GPS", 904, 904));
			PoiCategory.categoryMap.put(new Integer(5400), new PoiCategory("Grocery Store", 5400, 141));
			PoiCategory.categoryMap.put(new Integer(5571), new PoiCategory("Motorcycle Dealership", 5571, 38));
			PoiCategory.categoryMap.put(new Integer(9559), new PoiCategory("Major Appliance", 9559, 14));
			PoiCategory.categoryMap.put(new Integer(9558), new PoiCategory("Furniture Store", 9558, 14));
			PoiCategory.categoryMap.put(new Integer(9551), new PoiCategory("Hardware Store", 9551, 14));
			PoiCategory.categoryMap.put(new Integer(9550), new PoiCategory("Glass and Window", 9550, 14));
			PoiCategory.categoryMap.put(new Integer(9553), new PoiCategory("Lumber", 9553, 14));
			PoiCategory.categoryMap.put(new Integer(9552), new PoiCategory("Home Center", 9552, 14));
			PoiCategory.categoryMap.put(new Integer(9555), new PoiCategory("Paint", 9555, 14));
			PoiCategory.categoryMap.put(new Integer(9554), new PoiCategory("Other House And Garden", 9554, 14));
			PoiCategory.categoryMap.put(new Integer(9557), new PoiCategory("Floor and Carpet", 9557, 14));
			PoiCategory.categoryMap.put(new Integer(9556), new PoiCategory("Entertainment Electronics", 9556, 14));
			PoiCategory.categoryMap.put(new Integer(9121), new PoiCategory("City Hall", 9121, 30));
			PoiCategory.categoryMap.put(new Integer(9539), new PoiCategory("Shoe Store", 9539, 14));
			PoiCategory.categoryMap.put(new Integer(9538), new PoiCategory("Men's Apparel", 9538, 14));
			PoiCategory.categoryMap.put(new Integer(8211), new PoiCategory("School", 8211, 32));
			PoiCategory.categoryMap.put(new Integer(9536), new PoiCategory("Specialty Food Store", 9536, 14));
			PoiCategory.categoryMap.put(new Integer(9535), new PoiCategory("Convenience Store", 9535, 14));
			PoiCategory.categoryMap.put(new Integer(9534), new PoiCategory("Night Club", 9534, 12));
			PoiCategory.categoryMap.put(new Integer(9533), new PoiCategory("Cocktail Lounge", 9533, 12));
			PoiCategory.categoryMap.put(new Integer(9532), new PoiCategory("Bar or Pub", 9532, 51));
			PoiCategory.categoryMap.put(new Integer(9531), new PoiCategory("Banquet Hall", 9531, 301));
			PoiCategory.categoryMap.put(new Integer(9530), new PoiCategory("Post Office", 9530, 304));
			PoiCategory.categoryMap.put(new Integer(4100), new PoiCategory("Commuter Rail Station", 4100, 161));
			PoiCategory.categoryMap.put(new Integer(901), new PoiCategory("Start", 901, 901));
			PoiCategory.categoryMap.put(new Integer(7012), new PoiCategory("Ski Resort", 7012, 221));
			PoiCategory.categoryMap.put(new Integer(7013), new PoiCategory("Guest House", 7013, 4));
			PoiCategory.categoryMap.put(new Integer(7011), new PoiCategory("Hotel", 7011, 4));
			PoiCategory.categoryMap.put(new Integer(9211), new PoiCategory("Court House", 9211, 30));
			PoiCategory.categoryMap.put(new Integer(9561), new PoiCategory("Computer and Software", 9561, 14));
			PoiCategory.categoryMap.put(new Integer(5540), new PoiCategory("Petrol/Gasoline Station", 5540, 28));
			PoiCategory.categoryMap.put(new Integer(7985), new PoiCategory("Casino", 7985, 83));
			PoiCategory.categoryMap.put(new Integer(9508), new PoiCategory("Video and Game Rental", 9508, 15));
			PoiCategory.categoryMap.put(new Integer(9509), new PoiCategory("Storage", 9509, 15));
			PoiCategory.categoryMap.put(new Integer(9502), new PoiCategory("Telephone Service", 9502, 15));
			PoiCategory.categoryMap.put(new Integer(9503), new PoiCategory("Cleaning and Laundry", 9503, 15));
			PoiCategory.categoryMap.put(new Integer(9500), new PoiCategory("Business Service", 9500, 34));
			PoiCategory.categoryMap.put(new Integer(9501), new PoiCategory("Other Communication", 9501, 15));
			PoiCategory.categoryMap.put(new Integer(9506), new PoiCategory("Mover", 9506, 15));
			PoiCategory.categoryMap.put(new Integer(9507), new PoiCategory("Photography", 9507, 15));
			PoiCategory.categoryMap.put(new Integer(8060), new PoiCategory("Hospital", 8060, 201));
			PoiCategory.categoryMap.put(new Integer(9505), new PoiCategory("Health Care Service", 9505, 20));
			PoiCategory.categoryMap.put(new Integer(9567), new PoiCategory("Specialty Store", 9567, 14));
			PoiCategory.categoryMap.put(new Integer(9583), new PoiCategory("Medical Service", 9583, 20));
			PoiCategory.categoryMap.put(new Integer(9580), new PoiCategory("Physician", 9580, 20));
			PoiCategory.categoryMap.put(new Integer(9581), new PoiCategory("Realtor", 9581, 15));
			PoiCategory.categoryMap.put(new Integer(4444), new PoiCategory("Named Place", 4444, 40));
			PoiCategory.categoryMap.put(new Integer(9584), new PoiCategory("Police Service", 9584, 151));
			PoiCategory.categoryMap.put(new Integer(9585), new PoiCategory("Veterinarian Service", 9585, 15));
			PoiCategory.categoryMap.put(new Integer(9589), new PoiCategory("Public Restroom", 9589, 303));
			PoiCategory.categoryMap.put(new Integer(4170), new PoiCategory("Bus Station", 4170, 162));
			PoiCategory.categoryMap.put(new Integer(905), new PoiCategory("Indicator", 905, 905));
			PoiCategory.categoryMap.put(new Integer(7992), new PoiCategory("Golf Course", 7992, 81));
			PoiCategory.categoryMap.put(new Integer(7990), new PoiCategory("Convention/Exhibition Centre", 7990, 301));
			PoiCategory.categoryMap.put(new Integer(7997), new PoiCategory("Sports Centre", 7997, 22));
			PoiCategory.categoryMap.put(new Integer(7996), new PoiCategory("Amusement Park", 7996, 85));
			PoiCategory.categoryMap.put(new Integer(7994), new PoiCategory("Civic/Community Centre", 7994, 301));
			PoiCategory.categoryMap.put(new Integer(7999), new PoiCategory("Tourist Attraction", 7999, 6));
			PoiCategory.categoryMap.put(new Integer(7998), new PoiCategory("Ice Skating Rink", 7998, 22));
			PoiCategory.categoryMap.put(new Integer(7933), new PoiCategory("Bowling Centre", 7933, 222));
			PoiCategory.categoryMap.put(new Integer(7832), new PoiCategory("Cinema", 7832, 181));
			PoiCategory.categoryMap.put(new Integer(9591), new PoiCategory("Cemetery", 9591, 302));
			PoiCategory.categoryMap.put(new Integer(9590), new PoiCategory("Residential Area/Building", 9590, 40));
			PoiCategory.categoryMap.put(new Integer(9221), new PoiCategory("Police Station", 9221, 151));
			PoiCategory.categoryMap.put(new Integer(9592), new PoiCategory("Highway Exit", 9592, 401));
			PoiCategory.categoryMap.put(new Integer(9593), new PoiCategory("Transportation Service", 9593, 162));
			PoiCategory.categoryMap.put(new Integer(5800), new PoiCategory("Restaurant", 5800, 5));
			PoiCategory.categoryMap.put(new Integer(9997), new PoiCategory("Alternate Fuel Station", 9997, 28));
			PoiCategory.categoryMap.put(new Integer(7947), new PoiCategory("Park/Recreation Area", 7947, 24));
			PoiCategory.categoryMap.put(new Integer(7940), new PoiCategory("Sports Complex", 7940, 22));
			PoiCategory.categoryMap.put(new Integer(9504), new PoiCategory("Hair and Beauty", 9504, 152));
			PoiCategory.categoryMap.put(new Integer(8410), new PoiCategory("Museum", 8410, 6));
			PoiCategory.categoryMap.put(new Integer(9996), new PoiCategory("Coffee Shop", 9996, 5));
			PoiCategory.categoryMap.put(new Integer(9582), new PoiCategory("Rv Park", 9582, 15));
			PoiCategory.categoryMap.put(new Integer(4013), new PoiCategory("Train Station", 4013, 161));
			PoiCategory.categoryMap.put(new Integer(4581), new PoiCategory("Airport", 4581, 165));
			PoiCategory.categoryMap.put(new Integer(2084), new PoiCategory("Winery", 2084, 62));
			PoiCategory.categoryMap.put(new Integer(4580), new PoiCategory("Public Sports Airport", 4580, 165));
			PoiCategory.categoryMap.put(new Integer(9515), new PoiCategory("Utilities", 9515, 15));
			PoiCategory.categoryMap.put(new Integer(9514), new PoiCategory("Social Service", 9514, 15));
			PoiCategory.categoryMap.put(new Integer(9517), new PoiCategory("Camping", 9517, 41));
			PoiCategory.categoryMap.put(new Integer(9516), new PoiCategory("Waste and Sanitary", 9516, 15));
			PoiCategory.categoryMap.put(new Integer(9511), new PoiCategory("Tax Service", 9511, 30));
			PoiCategory.categoryMap.put(new Integer(9510), new PoiCategory("Tailor and Alteration", 9510, 15));
			PoiCategory.categoryMap.put(new Integer(9513), new PoiCategory("Retirement/Nursing Home", 9513, 15));
			PoiCategory.categoryMap.put(new Integer(9512), new PoiCategory("Repair Service", 9512, 15));
			PoiCategory.categoryMap.put(new Integer(9586), new PoiCategory("Sporting and Instructional Camp", 9586, 22));
			PoiCategory.categoryMap.put(new Integer(9519), new PoiCategory("Car Wash/Detailing", 9519, 38));
			PoiCategory.categoryMap.put(new Integer(9518), new PoiCategory("Auto Parts", 9518, 38));
			PoiCategory.categoryMap.put(new Integer(999), new PoiCategory("Landmarks", 999, 6));
			// Codes 800 to 803 sit apart from the four-digit codes and repeat names used
			// elsewhere. For example, 800 and 9571 are both "Theater" with icon index 18. They
			// stay separate keys, and both 800 and 9571 are listed in the "Parks, Sports and
			// Entertainment" group.
			PoiCategory.categoryMap.put(new Integer(800), new PoiCategory("Theater", 800, 18));
			PoiCategory.categoryMap.put(new Integer(801), new PoiCategory("Bowling", 801, 222));
			PoiCategory.categoryMap.put(new Integer(802), new PoiCategory("Sports Center", 802, 22));
			PoiCategory.categoryMap.put(new Integer(803), new PoiCategory("Telephone And Communication", 803, 15));
		}
		
		// Returns the shared instance itself, so an entry added or removed by a caller shows up in
		// every later call.
		return PoiCategory.categoryMap;
	}

	/**
	 * Builds the group list on the first call and then returns the same list. Its order follows
	 * the add calls below, so index 0 is "Travel and Tourism", index 1 is "Bank and ATM" and index
	 * 15, the last, is "Miscellaneous.". This method does not touch the code map, but turning a
	 * group's codes into names needs getCategoryMap. Example:
	 * getCategoryGroups().get(1).getCodes() yields {6000, 3578, 9544, 9542, 9543}, and looking up
	 * 3578 in the map gives "ATM".
	 */
	public static List getCategoryGroups()
	{
		if (PoiCategory.categoryGroups == null)
		{
			PoiCategory.categoryGroups = new ArrayList();
			// The codes in each group are not in numeric order, so a search for a code must scan
			// the whole array. This order is also the order in which a caller sees the group's
			// codes.
			PoiCategory.categoryGroups.add(new PoiCategory("Travel and Tourism", new int[]
			{
				7389,
				7990,
				7994,
				7999,
				999,
				8410,
				5999,
				9521
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Bank and ATM", new int[]
			{
				6000,
				3578,
				9544,
				9542,
				9543
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Shopping", new int[]
			{
				9537,
				9562,
				9563,
				9566,
				9568,
				9988,
				9987,
				9995,
				6512,
				9556,
				9561,
				9567,
				9548,
				9549,
				9546,
				9547,
				9545,
				9540,
				9541,
				9559,
				9558,
				9539,
				9538
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Home Improvement and Hardware", new int[]
			{
				9560,
				9986,
				9551,
				9550,
				9553,
				9552,
				9555,
				9554,
				9557
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Health and Fitness", new int[]
			{
				9564,
				9565,
				9574,
				9579,
				9505,
				9585,
				9583,
				9580
			}));
			// A group can be as small as two codes. Here 9569 and 2084 come from different numeric
			// ranges, so a group's members cannot be found by a range of codes.
			PoiCategory.categoryGroups.add(new PoiCategory("Wine and Liquor", new int[]
			{
				9569,
				2084
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Parks, Sports and Entertainment", new int[]
			{
				7929,
				800,
				801,
				802,
				9586,
				7947,
				7940,
				7997,
				7996,
				7998,
				7933,
				7832,
				7992,
				9575,
				9572,
				9577,
				9576,
				9573,
				9571,
				7012,
				7985,
				9508
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Automotive", new int[]
			{
				7510,
				5511,
				5512,
				7538,
				8699,
				9519,
				9518,
				5540,
				9997,
				5571
			}));
			// Only 4581 is listed here, while the neighbouring map code 4580 belongs to no group.
			// Adding a code to the map does not add it to any group; the two tables must be edited
			// separately.
			PoiCategory.categoryGroups.add(new PoiCategory("Transportation and Parking", new int[]
			{
				9592,
				9593,
				9582,
				4013,
				4581,
				4100,
				4170,
				9522,
				9520,
				9528,
				9708,
				9989,
				9707,
				4130,
				7522,
				7520,
				7521,
				4482,
				7897,
				9999
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Government and Military", new int[]
			{
				9993,
				9994,
				9525,
				9516,
				9511,
				9514,
				9221,
				9584,
				9715,
				9527,
				9121,
				9530,
				9211,
				8060
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Schools and Libraries", new int[]
			{
				8231,
				9526,
				8200,
				8211
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Groceries and Markets", new int[]
			{
				9536,
				9535,
				5400
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Lodging", new int[]
			{
				7013,
				7011
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Places of Worship", new int[]
			{
				9992,
				9524,
				9523
			}));
			PoiCategory.categoryGroups.add(new PoiCategory("Restaurants and Bars", new int[]
			{
				5813,
				9534,
				9533,
				9532,
				9531,
				5800,
				9996
			}));
			// The trailing period is part of the name that getName returns. Because this group
			// lists code 0, its first code resolves to the localized unknown-category name from
			// the map.
			PoiCategory.categoryGroups.add(new PoiCategory("Miscellaneous.", new int[]
			{
				0,
				9509,
				5000,
				9500,
				9578,
				9991,
				9714,
				9570,
				4493,
				9502,
				9515,
				803,
				9503,
				9501,
				9506,
				9507,
				9581,
				9589,
				9591,
				9529,
				9504,
				9517,
				9510,
				9513,
				9512
			}));
		}
		
		// Declared as List, but the object is the ArrayList built above, shared by all callers, so
		// any change a caller makes to it persists for later calls.
		return PoiCategory.categoryGroups;
	}
}
