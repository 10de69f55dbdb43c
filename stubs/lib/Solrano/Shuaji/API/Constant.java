// Stand-in for the flash library's Constant (the library can't be had here): the storage root,
// with a trailing "/", where the flash step places the chosen ROM as solrano.zip.
package Solrano.Shuaji.API;

import android.os.Environment;

public class Constant {

	public static String SolranoRootPath = Environment.getExternalStorageDirectory().getPath() + "/";
}
