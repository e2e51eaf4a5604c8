/*
 * Wraps runtime-permission checks and requests for one Activity. Each check returns true below
 * Android M (API 23), where permissions are granted at install, and otherwise reports whether
 * ContextCompat finds the permission granted. The request methods do nothing below M; from M on
 * they ask through the activity or a given support Fragment, so the result arrives in that
 * component's onRequestPermissionsResult or onActivityResult with the passed code. In every
 * request method the rationale branch and the other branch make the same call, so the rationale
 * answer never changes what is asked.
 */
package dev.env.videotomp3.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class MarshMallowPermission  {

	/**
	 * Context for every check, the activity-level request and each rationale query; the
	 * fragment-based requests still query rationale on this activity.
	 */
	Activity activity;
	
	/**
	 * Every method uses the stored activity, so it must be the one that stays alive while
	 * permissions are checked and requested.
	 */
	public MarshMallowPermission(Activity activity) {
		 this.activity = activity;
	}
	
	/**
	 * Gate for all methods: API 23 and above gives true, e.g. 22 gives false and every check then
	 * returns true.
	 */
	public boolean isMarshOrAbove(){
		 int sdkVersion = Build.VERSION.SDK_INT;
         if (sdkVersion >= Build.VERSION_CODES.M) {
                 return true;
         } else {
                 return false;
         }
	}
	
	/**
	 * INTERNET is a normal permission, so from M on this reports whether it was declared and
	 * granted at install.
	 */
	public boolean checkPermissionForInternet(){
        if(this.isMarshOrAbove()){
        	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET);
            if (result == PackageManager.PERMISSION_GRANTED){
            	return true;
         	} 
        
            return false;
        }else{
        	return true;
        }
	}
	
	
	/**
	 * Returns the grant state of READ_PHONE_STATE from M on and true below it.
	 */
	public boolean checkPermissionForReadPhoneState(){
        if(this.isMarshOrAbove()){
        	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            if (result == PackageManager.PERMISSION_GRANTED){
            	return true;
         	} 
        
            return false;
        }else{
        	return true;
        }
	}
	
/**
 * Same pattern for READ_CONTACTS, whose request goes through requestForContactRead.
 */
public boolean checkPermissionForReadContact(){
    if(this.isMarshOrAbove()){
    	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        if (result == PackageManager.PERMISSION_GRANTED){
        	return true;
     	} 
    
        return false;
    }else{
    	return true;
    }
	}


/**
 * Only WRITE_EXTERNAL_STORAGE is checked here, though commonPermissionForApp requests it together
 * with read access.
 */
public boolean checkPermissionForWRITE_EXTERNAL_STORAGE(){
    if(this.isMarshOrAbove()){
    	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED){
        	return true;
     	} 
    
        return false;
    }else{
    	return true;
    }
	}

/**
 * Returns the grant state of CAMERA from M on; no request method for it is defined here.
 */
public boolean checkPermissionForCAMERA(){
    if(this.isMarshOrAbove()){
    	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED){
        	return true;
     	} 
    
        return false;
    }else{
    	return true;
    }
	}


/**
 * Checks only the fine location permission; the coarse one has its own method below.
 */
public boolean checkPermissionForACCESS_FINE_LOCATION(){
    if(this.isMarshOrAbove()){
    	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED){
        	return true;
     	} 
    
        return false;
    }else{
    	return true;
    }
	}


/**
 * Both Bluetooth permissions must be granted; if either is denied the result is false.
 */
public boolean checkPermissionBT(){
    if(this.isMarshOrAbove()){
    	int resultBluetooth = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH);
        
    	int resultBluetoothAdmin = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADMIN);
        
        
        if (resultBluetooth == PackageManager.PERMISSION_GRANTED 
        	&& resultBluetoothAdmin == PackageManager.PERMISSION_GRANTED){
        	return true;
     	} 
    
        return false;
    }else{
    	return true;
    }
	}

/**
 * Returns the grant state of ACCESS_COARSE_LOCATION from M on and true below it.
 */
public boolean checkPermissionForACCESS_COARSE_LOCATION(){
    if(this.isMarshOrAbove()){
    	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED){
        	return true;
     	} 
    
        return false;
    }else{
    	return true;
    }
	}


/**
 * Pairs with requestForCallLog, which asks for the same READ_CALL_LOG permission.
 */
public boolean checkPermissionForReadCallLog(){
    if(this.isMarshOrAbove()){
    	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG);
        if (result == PackageManager.PERMISSION_GRANTED){
        	return true;
     	} 
    
        return false;
    }else{
    	return true;
    }
	}


/**
 * Checks the same way as the others, while the grant itself is sought by requestForWRITESETTINGS
 * on a settings screen rather than a permission dialog.
 */
public boolean checkPermissionForWRITE_SETTINGS(){
    if(this.isMarshOrAbove()){
    	int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_SETTINGS);
        if (result == PackageManager.PERMISSION_GRANTED){
        	return true;
     	} 
    
        return false;
    }else{
    	return true;
    }
	}

	
	
	
	/**
	 * Asks through the activity for write and read external storage plus WRITE_MEDIA_STORAGE in
	 * one request, with code 1001, so the activity's onRequestPermissionsResult must handle that
	 * code; results come back in this array's order.
	 */
	public void commonPermissionForApp(){
		 if(this.isMarshOrAbove()){
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
               
           	    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            		    Manifest.permission.READ_EXTERNAL_STORAGE,"android.permission.WRITE_MEDIA_STORAGE"},1001);
           
           } else {
            	 ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
        		    Manifest.permission.READ_EXTERNAL_STORAGE,"android.permission.WRITE_MEDIA_STORAGE"},1001);
                   
           }
		 
          }
	}
	
	

	/**
	 * Requests through the fragment so its own onRequestPermissionsResult receives requestCode;
	 * below M nothing is asked and no callback arrives.
	 */
	public void requestForCallLog(Fragment fragment,int requestCode) {
        if(this.isMarshOrAbove()){
	        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
	                        Manifest.permission.READ_CALL_LOG) ) {
	       
	        	fragment.requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, requestCode);
	           
	       } else {
	    	 
	    	   fragment.requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG},requestCode);
	       }
	 
         }
   }

	/**
	 * WRITE_SETTINGS is no runtime permission: the user grants it on the system's settings screen
	 * for this app, whose result arrives in the fragment's onActivityResult with requestCode.
	 */
	public void requestForWRITESETTINGS(Fragment fragment,int requestCode) {
        // The package: URI opens the settings page for this app, not the general list of apps.
        if(this.isMarshOrAbove()){
	        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
	                        Manifest.permission.WRITE_SETTINGS) ) {
	       
	        	fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())), requestCode);
	           
	       } else {
	    	 
	    	   fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName())), requestCode);
	       }
	 
         }
  }
	
	
	
	/**
	 * Both Bluetooth permissions go in one request, so the result arrays hold BLUETOOTH first and
	 * BLUETOOTH_ADMIN second.
	 */
	public void requestForBT(Fragment fragment, int constantCode) {
        if(this.isMarshOrAbove()){
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.BLUETOOTH) && ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.BLUETOOTH_ADMIN) ) {
               
            	fragment.requestPermissions(new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN}, constantCode);
               
           } else {
            	 
        	   fragment.requestPermissions(new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN},constantCode);
               
           }
		 
          }	
}

	
	/**
	 * Requests READ_CONTACTS through the fragment with the caller's code; below M nothing is
	 * asked.
	 */
	public void requestForContactRead(Fragment fragment, int constantCode) {
        if(this.isMarshOrAbove()){
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_CONTACTS) ) {
               
            	fragment.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS }, constantCode);
               
           } else {
            	 
        	   fragment.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS },constantCode);
               
           }
		 
          }	
}
	
	
	/**
	 * Requests CALL_PHONE through the fragment with the caller's code; no matching check method is
	 * defined here.
	 */
	public void requestForCallPhone(Fragment fragment, int constantCode) {
        if(this.isMarshOrAbove()){
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.CALL_PHONE) ) {
               
            	fragment.requestPermissions(new String[]{ Manifest.permission.CALL_PHONE }, constantCode);
               
           } else {
            	 
        	   fragment.requestPermissions(new String[]{ Manifest.permission.CALL_PHONE},constantCode);
               
           }
		 
          }	
}
	
}
