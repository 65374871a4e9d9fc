package app.core;

import app.R;

public class AppStrings {
	public static final int indexErrorTitle = R.string.index_error_title;
	public static final int indexUpdatedToast = R.string.index_updated_toast;
	public static final int indexLoadError = R.string.index_load_error;
}
