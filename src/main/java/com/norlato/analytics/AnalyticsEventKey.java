/*
 * Maps each analytics property to three strings: the key it has in an event's property map, the
 * database column it is stored in, and that column's SQL type. Constants are grouped by the kind
 * of event that carries them. For most constants the key equals the column name, but several
 * differ in case, spacing or wording, so code must choose between key and dbCol on purpose. The
 * spaced, capitalised keys are the same literals DeviceProperties puts into each event, and view,
 * element and action are the keys ViewActionEvent fills in.
 */
package com.norlato.analytics;

/**
 * Enum list of commonly used analytics event keys.
 */

public enum AnalyticsEventKey {
	// Common top-level event fields
	Name("name", "name", "varchar(75)"),
	/**
	 * Short key with a longer column: a property sent as did is stored in distinct_id, and App and
	 * Usr below follow the same pattern.
	 */
	Did("did", "distinct_id", "char(24)"),
	Rx("rx", "rx", "timestamp"),
	Tx("tx", "tx", "timestamp"),
	Typ("typ", "typ", "varchar(32)"),
	Id("id", "id", "char(24)"),
	Cid("cid", "cid", "varchar(32)"),
	Sid("sid", "sid", "char(24)"),
	App("app", "application_id", "char(24)"),
	Usr("usr", "user_id", "char(24)"),
	Ip("ip", "ip", "varchar(15)"),
	Rtx("rtx", "rtx", "timestamp"),

	// Application Context
	Build("Build", "build", "integer"),
	Device("Device", "device", "varchar(64)"),
	/**
	 * The key contains a space, matching the literal DeviceProperties uses, while the column uses
	 * an underscore.
	 */
	DeviceID("Device ID", "device_id", "varchar(40)"),
	OSVersion("OS Version", "os_version", "varchar(10)"),
	Version("Version", "version", "varchar(20)"),
	TimeSkew("TimeSkew", "timeskew", "float8"),
	Timezone("Timezone", "timezone", "varchar(5)"),
	TimezoneOffset("TimezoneOffset", "timezone_offset", "integer"),
	Authentication("Authentication", "authentication", "varchar(10)"),

	// User
	Gender("gender", "gender", "varchar(10)"),
	UserEmail("user_email", "email", "varchar(256)"),
	DeviceMuted("Device Muted", "device_muted", "boolean"),
	SessionId("session_id", "session_id", "char(24)"),

	// Video Player
	MoveName("move_name", "move_name", "varchar(64)"),
	MoveId("move_id", "move_id", "char(24)"),
	Duration("duration", "duration", "float8"),
	Success("success", "success", "boolean"),
	Difficulty("difficulty", "difficulty", "integer"),
	Result("result", "result", "integer"),
	PlayerMode("Player Mode", "player_mode", "varchar(25)"),
	SessionName("session_name", "session_name", "varchar(64)"),
	Skipped("skipped", "skipped", "float8"),
	TemplateId("templateId", "template_id", "char(24)"),
	TemplateName("templateName", "template_name", "varchar(64)"),
	WaitTime("wait_time", "wait_time", "float8"),

	// Field Tests
	Field("field", "field", "varchar(64)"),
	Stage("stage", "stage", "integer"),

	// Session Player
	Locale("Locale", "locale", "varchar(25)"),
	IsFitTest("isFitTest", "is_fittest", "boolean"),
	IsFreestyle("isFreestyle", "is_freestyle", "boolean"),
	Source("source", "source", "varchar(64)"),

	/**
	 * These four keys match literals that DeviceProperties adds to each event; Screen Height and
	 * Screen Width arrive as whole dp numbers in text form.
	 */
	DeviceModel("Device Model", "device_model", "varchar(25)"),
	OSName("OS Name", "os_name", "varchar(25)"),
	ScreenHeight("Screen Height", "screen_height", "integer"),
	ScreenWidth("Screen Width", "screen_width", "integer"),

	// Purchases
	ProgramId("program_id", "program_id", "char(24)"),
	ProgramName("program_name", "program_name", "varchar(64)"),
	Paid("paid", "paid", "boolean"),
	PurchasableId("purchasable_id", "purchasable_id", "char(24)"),
	Service("service", "social_service", "varchar(25)"),
	IFA("IFA", "ifa", "varchar(36)"),
	Canceled("Canceled", "canceled", "boolean"),
	Choice("choice", "choice", "varchar(64)"),
	Zone("zone", "zone", "varchar(64)"),
	FacebookId("facebook_id", "facebook_id", "varchar(24)"),
	Currency("currency", "currency", "char(3)"),
	IapSku("iap_sku", "iap_sku", "varchar(64)"),
	Price("price", "price", "float8"),
	Weight("weight", "weight", "float8"),

	// Quiz Steps
	TermsVersion("Terms Version", "terms_version", "integer"),
	ScrollPercentage("scrollPercentage", "scroll_percentage", "integer"),
	Length("length", "length", "integer"),

	Age("age", "age", "integer"),
	FitnessLevel("Fitness Level", "fitness_level", "integer"),
	Goals("goals", "goals", "varchar(64)"),
	NumGoals("numGoals", "num_goals", "integer"),
	PurchaseType("purchaseType", "purchase_type", "varchar(32)"),
	Title("title", "title", "varchar(256)"),

	// Simulator Check
	Simulator("Simulator", "simulator", "boolean"),

	/**
	 * DeviceProperties sets this key only when the SIM operator name is non-empty, so events may
	 * lack it.
	 */
	CellularCarrier("Cellular Carrier", "carrier", "varchar(64)"),
	TrackingId("tracking_id", "tracking_id", "varchar(64)"),
	Url("url", "url", "varchar(128)"),
	ValueFloat("value_float", "value_float", "float8"),
	ValueI64("value_i64", "value_i64", "bigint"),

	// Geolocation Details
	GeoCountryCode("geo_country_code", "geo_country_code", "char(2)"),
	GeoRegion("geo_region", "geo_region", "char(2)"),
	GeoCity("geo_city", "geo_city", "varchar(75)"),
	GeoPostalCode("geo_postal_code", "geo_postal_code", "varchar(15)"),
	/**
	 * numeric(6,4) keeps four digits after the point and two before, so values up to 99.9999 in
	 * magnitude fit; longitude's numeric(7,4) below allows three before the point, up to 999.9999.
	 */
	GeoLatitude("geo_latitude", "geo_latitude", "numeric(6,4)"),
	GeoLongitude("geo_longitude", "geo_longitude", "numeric(7,4)"),
	GeoSource("geo_source", "geo_source", "varchar(16)"),
	GeoCountry("geo_country", "geo_country", "varchar(256)"),

	NetworkState("Network State", "network_state", "varchar(32)"),
	ValueId("value_id", "value_id", "char(24)"),

	// Referral and Invites
	FriendDid("friend_did", "friend_did", "char(24)"),
	FriendUid("friend_uid", "friend_uid", "char(24)"),

	Browser("browser", "browser", "varchar(32)"),
	BrowserVersion("browser_version", "browser_version", "varchar(16)"),
	UserAgent("user_agent", "user_agent", "varchar(512)"),

	/**
	 * DeviceProperties fills this with the system locale's language in lower case, and the short
	 * key is stored in language_shown.
	 */
	Lgs("lgs", "language_shown", "varchar(25)"),

	//Action Events -> view-element-action
	View("view", "view", "varchar(64)"),
	/**
	 * Together with View above and Action below, these are the keys ViewActionEvent fills from a
	 * hyphenated event name.
	 */
	Element("element", "element", "varchar(64)"),
	Action("action", "action", "varchar(64)");



	/**
	 * The literal used as the property name inside event maps; dbCol and dbType name the storage
	 * column and its SQL type string.
	 */
	public String key;
	public String dbCol;
	public String dbType;

	AnalyticsEventKey(String key, String dbCol, String dbType) {
		this.key = key;
		this.dbCol = dbCol;
		this.dbType = dbType;
	}
}
