/*
 * Describes a registration form: intro text, an intro URL and an ordered list of fields. Each
 * field is added by its server-side name, which is matched case-insensitively against a fixed
 * table of seven names. Per-type display constants (icon, hint and not-set message resource ids,
 * input type and a string code) are kept in a static table and looked up by type, with a shared
 * placeholder for unknown types.
 */
package com.mirabex.tunekast3.models;

import android.text.InputType;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RegistrationData {

	private String introductionText;
	private String introductionUrl;
	private ArrayList<RegistrationField> fields = new ArrayList<>();
	
	public String getIntroductionText() {
		return introductionText;
	}

	public void setIntroductionText(String introText) {
		this.introductionText = introText;
	}

	public String getIntroductionUrl() {
		return introductionUrl;
	}

	public void setIntroductionUrl(String introductionUrl) {
		this.introductionUrl = introductionUrl;
	}

	public ArrayList<RegistrationField> getFields() {
		return fields;
	}


	/**
	 * Adds RegistrationField by name. 
	 * @param name of field
	 * @return added RegistrationField or null if not added
	 */
	public RegistrationField add(String name) {

		RegistrationField result = null;
		// Names are resolved through typeForName. For example, "Email" maps to TYPE_EMAIL (5) and
		// a field is appended, while an unknown, empty or null name adds nothing and returns null.
		Integer type = RegistrationField.typeForName(name);
		if (type != null) {
			result = new RegistrationField();
			result.setType(type);
			// The field's value is set to the name exactly as passed, not lowercased.
			result.setValue(name);
			fields.add(result);
		}

		return result;
	}

	public static class RegistrationField {

		public final static int TYPE_YEAR_OF_BIRTH = 0;
		public final static int TYPE_GENDER        = 1;
		public final static int TYPE_ZIPCODE       = 2;
		public final static int TYPE_FIRST_NAME    = 3;
		public final static int TYPE_LAST_NAME     = 4;
		public final static int TYPE_EMAIL         = 5;
		public final static int TYPE_PHONE         = 6;

		/**
		 * The keys are kept lowercase because typeForName lowercases its input before looking it
		 * up; a key with capitals could never be matched.
		 */
		public final static String NAME_YEAR_OF_BIRTH = "year_birth".toLowerCase();
		public final static String NAME_GENDER        = "gender".toLowerCase();
		public final static String NAME_ZIPCODE       = "zipcode".toLowerCase();
		public final static String NAME_FIRST_NAME    = "f_name".toLowerCase();
		public final static String NAME_LAST_NAME     = "l_name".toLowerCase();
		public final static String NAME_EMAIL         = "email".toLowerCase();
		public final static String NAME_PHONE         = "phone".toLowerCase();

		public final static HashMap<String, Integer> FIELDS = new HashMap<>();
		static {
			FIELDS.put(NAME_YEAR_OF_BIRTH, TYPE_YEAR_OF_BIRTH);
			FIELDS.put(NAME_GENDER       , TYPE_GENDER       );
			FIELDS.put(NAME_ZIPCODE      , TYPE_ZIPCODE      );
			FIELDS.put(NAME_FIRST_NAME   , TYPE_FIRST_NAME   );
			FIELDS.put(NAME_LAST_NAME    , TYPE_LAST_NAME    );
			FIELDS.put(NAME_EMAIL        , TYPE_EMAIL        );
			FIELDS.put(NAME_PHONE        , TYPE_PHONE        );
		}

		/**
		 * Not every entry is fully filled. Zipcode and phone have a null string code, and gender
		 * has a null input type, so readers of these fields must handle null.
		 */
		private final static HashMap<Integer, FieldConst> FIELD_CONST = new HashMap<>();
		static {
			FIELD_CONST.put(TYPE_YEAR_OF_BIRTH, new FieldConst(
					TYPE_YEAR_OF_BIRTH,
					"birthday",
					R.drawable.reg_calendar_field_icon,
					R.string.registration_item_text_year_of_birth,
					R.string.registration_not_set_year_of_birth,
					InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE
			));
			FIELD_CONST.put(TYPE_GENDER, new FieldConst(
					TYPE_GENDER,
					"gender",
					R.drawable.reg_gender_field_icon,
					R.string.registration_item_text_gender,
					R.string.registration_not_set_gender,
					null
			));
			FIELD_CONST.put(TYPE_ZIPCODE, new FieldConst(
					TYPE_ZIPCODE,
					null,
					R.drawable.reg_zipcode_field_icon,
					R.string.registration_item_text_zipcode,
					R.string.registration_not_set_zipcode,
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
			));
			FIELD_CONST.put(TYPE_FIRST_NAME, new FieldConst(
					TYPE_FIRST_NAME,
					"first_name",
					android.R.drawable.ic_menu_help,
					R.string.registration_item_text_first_name,
					R.string.registration_not_set_first_name,
					InputType.TYPE_CLASS_TEXT
			));
			FIELD_CONST.put(TYPE_LAST_NAME, new FieldConst(
					TYPE_LAST_NAME,
					"last_name",
					android.R.drawable.ic_menu_help,
					R.string.registration_item_text_last_name,
					R.string.registration_not_set_last_name,
					InputType.TYPE_CLASS_TEXT
			));
			FIELD_CONST.put(TYPE_EMAIL, new FieldConst(
					TYPE_EMAIL,
					"email",
					android.R.drawable.ic_dialog_email,
					R.string.registration_item_text_email,
					R.string.registration_not_set_email,
					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT
			));
			FIELD_CONST.put(TYPE_PHONE, new FieldConst(
					TYPE_PHONE,
					null,
					android.R.drawable.ic_dialog_dialer,
					R.string.registration_item_text_phone,
					R.string.registration_not_set_phone,
					InputType.TYPE_CLASS_PHONE
			));
		}

		public static class FieldConst {
			public int type;
			public String fbStrType;
			public Integer icon;
			public Integer hint;
			public Integer notSetMessage;
			public Integer inputMethodType;


			public FieldConst(int type, String fbStrType, Integer icon, Integer hint, Integer notSetMessage, Integer inputMethodType) {
				this.type = type;
				this.fbStrType = fbStrType;
				this.icon = icon;
				this.hint = hint;
				this.notSetMessage = notSetMessage;
				this.inputMethodType = inputMethodType;
			}
		}
		/**
		 * For a type with no entry, this returns the shared placeholder whose type is -1 and whose
		 * other fields are all null, never null itself.
		 */
		public static FieldConst getConst(int type) {
			FieldConst fieldConst = FIELD_CONST.get(type);
			return fieldConst == null ? empty : fieldConst;
		}

		private final static FieldConst empty = new FieldConst(
				-1,
				null,
				null,
				null,
				null,
				null
		);
		
		private int type;
		private String value;
		
		public RegistrationField() {
		}
		
		public RegistrationField(int type, String value) {
			this.type = type;
			this.value = value;
		}
		
		public int getType() {
			return type;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Returns null for a null or empty name or for any name not in FIELDS after lowercasing.
		 */
		public static Integer typeForName(String name) {
			Integer result = null;
			if (!TextUtils.isEmpty(name)) {
				result = FIELDS.get(name.toLowerCase());
			}
			return result;
		}
	}
}
