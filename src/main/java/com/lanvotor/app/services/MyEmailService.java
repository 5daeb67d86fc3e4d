/*
 * Keeps a stored queue of contacts to invite by email and a list of contacts already invited, and
 * sends the invitations one at a time from a background thread through the SendGrid client. It
 * also sends one-off welcome, user-notification, admin and log-report emails, each on its own
 * thread, and opens share screens for Facebook, Twitter and email. The single object comes from
 * getInstance, and init must store a Context before storage, analytics or the log file are used.
 * initializeService loads both lists from SharedPreferences as JSON and starts the sending loop
 * five seconds later. addContactToSendingQueue queues a cleaned copy of a contact; the loop sends
 * the head of the queue, moves it to the invited list, saves, and posts a backend upload to the
 * main thread. Adding, moving, loading and saving the lists all take the lock of this object, and
 * the loop ends when the queue is empty.
 */
package com.lanvotor.app.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvotor.app.MyConfig;
import com.lanvotor.app.objects.Contact;
import com.lanvotor.app.objects.UserProfile;
import com.github.sendgrid.SendGrid;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyderen.utils.debug.IloDebug;
import com.cyderen.utils.facebook.IloFacebookActivity;
import com.cyderen.utils.logger.L;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state is held in instance fields of the one object, except the Context, which is static so
 * init can set it before that object exists.
 */
public class MyEmailService {

	/**
	 * Name of the SharedPreferences file that loadFromLocalStorage and saveToLocalStorage both
	 * use; the two lists and the welcome flag are stored under their field names as keys.
	 */
	private final static String SHARED_PREFERENCES_PATH = "com.lanvotor.app.email";
	
	/**
	 * The sending loop only checks whether this contains "SENDGRID"; with any other value every
	 * attempt returns false, so the head contact is retried each second and is never sent.
	 */
	public final static String EMAIL_SERVICE_IN_USE = "SENDGRID";
		
	/**
	 * Passed to the constructor of every SendGrid client created in this class; each email builds
	 * a new client.
	 */
	public final static String SENDGRID_USERNAME = "YOUR_SENDGRID_USERNAME";
	public final static String SENDGRID_PASSWORD = "YOUR_SENDGRID_PASSWORD";
	
	public final static String EMAIL_APP_DOMAIN = "app.example";
	/**
	 * Sender address for invitations, user notifications, admin notifications and log reports.
	 */
	public final static String SENDGRID_VERIFIED_EMAIL = "noreply@" + EMAIL_APP_DOMAIN;
	/**
	 * Sender address used only by the welcome email.
	 */
	public final static String SENDGRID_VERIFIED_EMAIL2 = "contact@" + EMAIL_APP_DOMAIN;
	
	/**
	 * This link and the Android one below are the hrefs of the two download buttons in the
	 * invitation HTML.
	 */
	public static final String URL_DOWNLOAD_IOS = "https://itunes.apple.com/us/app/example-app/idYOUR_APP_STORE_ID?ls=1&mt=8";
	public static final String URL_DOWNLOAD_ANDROID = "https://play.google.com/store/apps/details?id=com.lanvotor.app";
	public static final String URL_DOWNLOAD_LANDING_PAGE = "http://www.app.example/personal-invitation";
	
	/*
	 * Singleton instance
	 */	
    private static volatile MyEmailService instance = null;
    
    // The instance is created only once
    private static boolean sbIsFirstRun = true;
	
	/**
	 * Queue of contacts still to be invited, sent in order from index 0. loadFromLocalStorage
	 * replaces the whole list object, so a reference taken before a load points to the old list
	 * afterwards.
	 */
	public ArrayList<Contact> contactsToBeInvited = new ArrayList<Contact>();
	/**
	 * Contacts whose invitation succeeded, with isInvitationSent set; addContactToSendingQueue
	 * checks their addresses so an address invited before is not queued again.
	 */
	public ArrayList<Contact> contactsInvited = new ArrayList<Contact>();
	/**
	 * The loop thread sets this to true when it begins and to false when the queue is empty;
	 * setting it to false from elsewhere makes the loop exit at its next pass. It turns true only
	 * once the new thread runs, not when startEmailSendingTask returns.
	 */
	public boolean isSendingTaskRunning = false;
	/**
	 * Stored and restored together with the lists; sendWelcomeEmailAsynch sets it to false in
	 * memory, and it reaches storage at the next save.
	 */
	public boolean isWelcomeEmailSendingRequested = false;
	
	public ArrayList<Contact> tempPhoneContacts = new ArrayList<Contact>();
	
	/**
	 * Static, set only by init; used for SharedPreferences, the analytics trackers and the files
	 * directory that holds the log file.
	 */
	private static Context appContext;
	
	/**
	 * Double-checked creation: the first call creates the object even when init has not been
	 * called yet. Any later call throws if the Context is still null, so calling getInstance twice
	 * before init fails on the second call.
	 */
	public static MyEmailService getInstance()
	{	
		if (instance == null)
		{
	        synchronized (MyEmailService.class)
	        {            
	            // sbIsFirstRun is tested and cleared inside the class lock, so at most one object
	            // is ever created, even if two threads pass the outer null check together.
	            if (instance == null && sbIsFirstRun == true)
	            {                
	            	sbIsFirstRun = false;
	                instance = new MyEmailService(); 
	            }
	        }
		}
		else if (appContext == null)
		{
			// Reached only when the object already exists and no Context was stored; the logs come
			// before the exception so the cause shows up in the log output.
			L.e("******************************************************************************");
			L.e("ERROR! MyEmailService has not been initialized properly before calling this method!");
			L.e("This will cause application to crash! ABORT!");
			L.e("Please call MyEmailService.init(context);");
			L.e("******************************************************************************");
			throw new IllegalArgumentException("MyEmailService not initialized correctly!");			
		}
		
		return instance;
	}
	
	/**
	 * Does nothing; lists and flags get their values from the field initializers, and
	 * loadFromLocalStorage fills them later.
	 */
	protected MyEmailService()
	{
			
	}	
	
	/*
	 * Used for initializing the service.
	 */
	public static void init(Context context)
	{
		// Stored as given in a static field; getInstance, storage, analytics and log sending all
		// depend on it being non-null.
		appContext = context;
	}
	
	/*
	 * Used to initialize various service parameters
	 */
	public void initializeService()
	{
		L.v("called..");
		
		// Loading comes first so that the sending loop, started later, works on the restored queue
		// and not on the empty initial one.
		loadFromLocalStorage();		
		
		L.v("Start email service..");
		// A Handler built without a Looper is bound to the calling thread's Looper, so this method
		// has to run on a thread that has one, such as the main thread, or the constructor throws.
		Handler handler = new Handler();
		// The flag is read again when the five seconds are up, so a loop started meanwhile by
		// addContactsFromArrayToSendingQueue is not started a second time.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if (!isSendingTaskRunning)
				{
					startEmailSendingTask();	
				}
				
			}
		}, 5000); // start email sending thread (with a small delay)
		
		
	}
		
	public void shutdownService()
	{
		L.v("called..");
		
		// Only writes the lists and the welcome flag to storage; a running sending loop is left
		// running.
		saveToLocalStorage();
	}
	
	public void startEmailSendingTask()
	{
		L.v("called..");
		
		// The guard relies on the flag, which the new thread sets only once it runs, so two calls
		// made close together can both get past it.
		if (isSendingTaskRunning)
		{
			L.d("Email sending service is already running; Do nothing..");
			return;
		}
		
		// The loop sends one contact per pass, waits a second, and exits when the queue is empty
		// or the flag has been cleared.
		Thread threadBgEmailSending = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Main background logic		
				L.v("Started backround task for MyEmailService");
				// Marks the loop as running from inside the thread; other callers read this flag
				// to decide whether to start a new loop.
				MyEmailService.getInstance().isSendingTaskRunning = true;
		
				while (true)
				{
					// Checked at the start of every pass, so clearing the flag from another thread
					// stops the loop after the current attempt and its one-second sleep.
					if (MyEmailService.getInstance().isSendingTaskRunning == false)
					{
						// break the loop and terminate the thread
						break;
					}
					
					// Check if there is contact in queue
					// Send email invitation to this contact (if not already sent!)			
					// Sit in sleep for a second to avoid 100% CPU
					if (MyEmailService.getInstance().contactsToBeInvited.size() > 0)
					{	
						try
						{		
							// This always takes the head of the queue. A contact is removed after
							// a successful send or when it has no address to send to; on other
							// failures it stays at index 0 and is attempted again after the sleep.
							Contact contact = MyEmailService.getInstance().contactsToBeInvited.get(0);
							// Stays false unless the SendGrid helper reports success; every other
							// path leaves the contact queued or, when it has no usable address,
							// lets the helper remove it.
							boolean bIsSuccess = false;
							
							// Get email service type
							String emailService = EMAIL_SERVICE_IN_USE;
														
							// Get information of the user who sends emails
							String senderFirstName = MyBackend.getInstance().currentUser.firstName;
							// The sender details are read again on every pass; if the current
							// backend user is missing, the exception is caught below and the same
							// contact is tried again after the sleep.
							String senderLastName = MyBackend.getInstance().currentUser.lastName;
							String senderPictureUrl = MyBackend.getInstance().currentUser.pictureUrl;
							
							// A substring test, so any service name containing SENDGRID selects
							// the SendGrid helper.
							if (emailService.contains("SENDGRID"))
							{
								bIsSuccess = helperSendInvitationEmailSynchSendGrid(
										contact, senderFirstName, senderLastName, senderPictureUrl);
							}
							else
							{
								L.e("ERROR! Incorrect email sending service defined!! emailService=%@",
										emailService);
								bIsSuccess = false;
							}
								
							// Only a confirmed send moves the contact; on failure it stays at
							// index 0 and blocks the ones behind it until it succeeds or is
							// removed.
							if (bIsSuccess)
							{
								L.d("Email sent successfully!");
								
								// Mark as sent
								contact.isInvitationSent = true;
								// For contacts queued by addContactToSendingQueue, invitedBy is
								// the same list object as in the caller's Contact, so the caller's
								// copy gets this id too, until the queue is reloaded from storage.
								contact.invitedBy.add(MyBackend.getInstance().currentUser.qbUser.getId());
																								
								// Move between the lists under the lock that saving and adding take too
								synchronized (MyEmailService.this)
								{
									// Add to invited lists
									MyEmailService.getInstance().contactsInvited.add(contact);
									// Remove from to be invited lists
									MyEmailService.getInstance().contactsToBeInvited.remove(contact);
								}
								// Save changes to local storage
								MyEmailService.getInstance().saveToLocalStorage();
								
								// Update info to backend (on main thread!)														
								Handler mHandler = new Handler(Looper.getMainLooper());
								// A Handler on the main Looper lets this background thread, which
								// has no Looper of its own, hand the upload to the main thread;
								// the contact has already been moved and saved before this post.
								mHandler.post(new Runnable()
								{
							        @Override
							        public void run() 
							        {
							            // Update the backend
										MyBackend.getInstance().uploadContact(contact);
							        }
								});
							}
							else
							{					
								// addContactToSendingQueue only queues contacts with at least one
								// address, so index 0 exists for those; this branch also runs
								// after the helper has removed a contact with no usable address.
								L.w("Email sending failed! email=" + contact.emailAddresses.get(0));
							}
								
						}
						catch(Exception e)
						{
							// Any exception while preparing or sending leaves the contact at the
							// head of the queue, so it is retried after the sleep.
							L.e("Exception in email sending! E=" + e.getMessage());
						}
						
						
					
						try {
							// Runs after every attempt, successful or not, so the loop makes at
							// most about one send attempt per second.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							L.w("Exception in thread sleep; E=" + e.getMessage());
							e.printStackTrace();
						}
					}
					else
					{
						// An empty queue ends the thread and clears the flag, so the next
						// addContactsFromArrayToSendingQueue call or delayed start can launch a
						// new loop.
						MyEmailService.this.isSendingTaskRunning = false;
						break;
					}
				}	
				
				L.v("Stopped backround task for MyEmailService");			
			}							
		
		});
		
		threadBgEmailSending.start();
	}
		
	/*
	 * Add one contact to invitation sending queue
	 */
	public void addContactToSendingQueue(Contact contact)
	{
		// Builds a new Contact with accent-stripped names that holds only the valid, new
		// addresses, and queues it. The duplicate flag is never reset, so once any address matches
		// an invited or queued one, the rest are skipped and the whole contact is dropped.
		// Example: addresses A and B where A was invited earlier: A sets the flag, B is logged as
		// a duplicate, and nothing is queued, even if B is new.
		L.v("called..");
		
		// emailAddresses has to be non-null; it is read below without a guard and outside any try.
		if (contact == null)
			return;
		
		// Strip accents from the names
		Contact newcontact = new Contact();
		// Both names have to be non-null, because Normalizer.normalize rejects null, and that
		// exception reaches the caller.
		newcontact.firstName = helperStringWithoutAccents(contact.firstName);
		newcontact.lastName = helperStringWithoutAccents(contact.lastName);
		// The list is shared, not copied; the id added after a successful send shows up in the
		// caller's Contact as well.
		newcontact.invitedBy = contact.invitedBy;
		newcontact.aheadID = contact.aheadID;
		
		boolean bIsDuplicate = false;
		
		// Addresses are checked one by one, but the duplicate flag carries over from one address
		// to the next.
		for (int ci = 0; ci < contact.emailAddresses.size(); ci++)
		{	
			String tempEmail;
			String contactEmail = contact.emailAddresses.get(ci);
			
			// The invited list is searched first; the queue is searched only if no match was found
			// here.
			if (bIsDuplicate == false)
			{
				// Check invited emails to avoid duplicate email
				for (int i = 0; i < contactsInvited.size(); i++)
				{
					// An exception inside one stored contact, such as a null address, is logged,
					// and that contact counts as not matching.
					try
					{
						Contact tempContact = contactsInvited.get(i);
						for (int j = 0; j < tempContact.emailAddresses.size(); j++)
						{
							tempEmail = tempContact.emailAddresses.get(j);
							// contentEquals is exact and case-sensitive, so two addresses that
							// differ only in letter case are not treated as duplicates.
							if (tempEmail.contentEquals(contactEmail))
							{
								bIsDuplicate = true;
								// Leaves only the loop over the current contact's addresses; the
								// outer loop goes on, but the flag is already set.
								break;
							}
						}
					}
					catch (Exception e)
					{
						L.w("Exception in checking duplicate/contactsInvited; E=" + e.getMessage());
					}
				}			
			}
			
			// Catches addresses that are queued but not sent yet, so adding the same list twice
			// does not send twice.
			if (bIsDuplicate == false)
			{
				// Check invitation queue to avoid duplicate emails
				for (int i = 0; i < contactsToBeInvited.size(); i++)
				{
					try
					{
						Contact tempContact = contactsToBeInvited.get(i);
						for (int j = 0; j < tempContact.emailAddresses.size(); j++)
						{
							tempEmail = tempContact.emailAddresses.get(j);
							if (tempEmail.contentEquals(contactEmail))
							{
								bIsDuplicate = true;
								break;
							}
						}
					}
					catch (Exception e)
					{
						L.w("Exception in checking duplicate/contactsToBeInvited; E=" + e.getMessage());
					}
				}
			}
			
			// The only validity check is that "@" and "." both appear somewhere in the address, in
			// any order: an address of the form user@host with no dot is dropped, while a string
			// with a dot before the @ and none after it is kept.
			if (bIsDuplicate == false)
			{
				// Validate email address: simple validation														
				if (contactEmail.contains("@") && contactEmail.contains("."))
				{
					// Add email
					newcontact.emailAddresses.add(contactEmail);
				}
				else
				{
					L.d("Email discarded; It did not feel good... :( badEmail=" + contactEmail);
				}
			}
			else
			{
				L.v("Duplicate contact; Not added to invitation queue; email=" + contactEmail);
			}
		}
				
		
		// Queued only when no address was a duplicate and at least one address passed validation;
		// a contact whose addresses were all malformed lands in the else branch.
		if (bIsDuplicate == false && newcontact.emailAddresses.size() > 0)
		{
			// Add to sending queue
			L.v("Adding contact to email sending queue: " + newcontact.emailAddresses.get(0) + " (" + newcontact.firstName + " " 
					+ newcontact.lastName + ")");
			// Takes the same lock as the loop's move between lists and as saving, so the list is
			// not changed while one of those runs.
			synchronized (this)
			{
				contactsToBeInvited.add(newcontact);
			}
		}
		else
		{
			// Discard the contact. It most likely already existed in the sending queue... or had no email address
			L.d("Contact is duplicate/no email address; Not added: "
					+ (contact.emailAddresses.size() > 0 ? contact.emailAddresses.get(0) : "NO_EMAILS")
					
					+ " (" + contact.firstName + " " 
					+ contact.lastName + ")");
		}		
		
	}

	/*
	 * Add contacts to invitation sending queue
	 */
	public void addContactsFromArrayToSendingQueue(final ArrayList<Contact> arrayContacts)
	{
		// The list has to be non-null; its size is read here before any check.
		L.v("called.. arrayContacts.size=" + arrayContacts.size());
		
		// The list is read later on the new thread, after this method returns, so the caller
		// should not change it until that thread is done.
		if (arrayContacts.size() > 0)
		{
			Thread threadBgEmailAdd = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i =0; i < arrayContacts.size(); i++)
					{
						Contact con = arrayContacts.get(i);
						// Contacts without any address are skipped here; addContactToSendingQueue
						// would reject them anyway.
						if (con.emailAddresses.size() > 0)
						{
							L.v("Add contact #" + i + " to sending queue: " + con.emailAddresses.get(0));
							addContactToSendingQueue(con);
						}
					}
					
					// start asynch email sending thread if not running
					if (!isSendingTaskRunning)
					{
						// The loop is started only after the whole batch is queued, so its first
						// emptiness check sees every new contact.
						startEmailSendingTask();	
					}
					
				}
			});
			
			threadBgEmailAdd.start();
		}
		else
		{
			L.w("No contacts in array to add! count=" + arrayContacts.size());
		}
		
		
	}	
	
	
	/*
	 * Clear all data
	 */
	public void clearAllData()
	{		
		L.v("called..");
		
		// Clears the same list objects in place, so references taken before stay valid and see
		// them empty.
		contactsToBeInvited.clear();
		contactsInvited.clear();
				
		// Saving right away overwrites the stored lists with empty JSON arrays; a later load then
		// restores empty lists, not old data.
		saveToLocalStorage();
	}
	
	/*
	 * Fetch contact from sending lists by email address
	 * NOTE: If two different contacts have same email address (or one is alternate for other), 
	 * first match will be returned, which may not be correct one..
	 * Looks from invited and to be invited lists
	 */
	public Contact getContact(String emailAddress)
	{
		L.v("called..");
		
		// A null or empty address returns null without searching.
		if (emailAddress == null || emailAddress.isEmpty())
		{
			return null;
		}
		
		// The invited list is searched before the queue, so an address that appears in both
		// returns the invited contact.
		String tempEmail;
		
		// Look for contact from sent emails
		for (int i = 0; i < contactsInvited.size(); i++)
		{
			Contact tempContact = contactsInvited.get(i);
			for (int j = 0; j < tempContact.emailAddresses.size(); j++)
			{
				tempEmail = tempContact.emailAddresses.get(j);
				if (tempEmail.contentEquals(emailAddress))
				{
					return tempContact;
				}				
			}
		}
		
		// Look for contact from to be sent emails
		for (int i = 0; i < contactsToBeInvited.size(); i++)
		{
			Contact tempContact = contactsToBeInvited.get(i);
			for (int j = 0; j < tempContact.emailAddresses.size(); j++)
			{
				tempEmail = tempContact.emailAddresses.get(j);
				if (tempEmail.contentEquals(emailAddress))
				{
					return tempContact;
				}				
			}
		}
		
		
		// Returned when no stored address matches exactly, including matches that differ only in
		// letter case.
		return null;		
	}
	
	
	/*
	 * Load data from local storage
	 */
	public void loadFromLocalStorage()
	{
		L.v("called..");
		
		// This takes the same lock as saveToLocalStorage and the code that changes the lists, so a
		// load, a save and a change never interleave.
		synchronized (this)
		{
	        try
	        {                    		            		
		        // Restore preferences from SharedPreferences
		        SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
        		// A parse error or a missing Context throws inside the try and is only logged, so
        		// the in-memory lists then stay as they were.
        		Gson gson = new Gson();
        		
	            String tempString;
	          	              
	            // A missing key gives the empty default, which keeps the current in-memory list
	            // instead of replacing it.
	            tempString = mPrefs.getString("contactsToBeInvited", "");
	            if (tempString.length() > 0)
	            {
	            	L.v("GSON contactsToBeInvited: " + tempString);
	            	Type type = new TypeToken<ArrayList<Contact>>() {}.getType();
					// Replaces the field with a new list object built by Gson, so any reference
					// held elsewhere still points to the list from before.
					contactsToBeInvited  = gson.fromJson(tempString, type);
	            }
	            
	            tempString = mPrefs.getString("contactsInvited", "");
	            if (tempString.length() > 0)
	            {
	            	L.v("GSON contactsInvited: " + tempString);
	            	Type type = new TypeToken<ArrayList<Contact>>() {}.getType();
	            	// Assigned separately from the queue, so if this parse fails after the queue
	            	// parse succeeded, the queue is new and the invited list is old.
	            	contactsInvited = gson.fromJson(tempString, type);
	            }
	            
	            // False when nothing was stored yet.
	            isWelcomeEmailSendingRequested = mPrefs.getBoolean("isWelcomeEmailSendingRequested", false);
	        }
	        catch (Exception e)
	        {
	        	L.w("Exception in loading data from local storage; Exception=" + e.getMessage());
	        	e.printStackTrace();
	        }		
		}
	}	

	/**
	 * Writes both lists as JSON and the welcome flag in a single editor commit while holding the
	 * object's lock; commit writes synchronously on the calling thread, which for the sending loop
	 * is its background thread.
	 */
	public void saveToLocalStorage()
	{
		L.v("called..");
		
		synchronized (this)
		{
	        // This lookup sits outside the try, so a null Context makes this method throw to its
	        // caller instead of only logging.
	        SharedPreferences mPrefs = appContext.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = mPrefs.edit();
	        
	        try
	        {
	        	Gson gson = new Gson();            
	            
	            String tempString;
	            
	            tempString = gson.toJson(contactsToBeInvited);
	            if (tempString != null)
	            {
	            	editor.putString("contactsToBeInvited", tempString);
	            }
	          
	            tempString = gson.toJson(contactsInvited);
	            if (tempString != null)
	            {
	            	editor.putString("contactsInvited", tempString);
	            }
	            
	            // Stored with the lists so the pending-welcome state survives a restart.
	            editor.putBoolean("isWelcomeEmailSendingRequested", isWelcomeEmailSendingRequested);
	        	
	        	// Commit changes
		        editor.commit();
	        }
	        catch (Exception e)
	        {
	        	L.w("Exception in saving data to local storage; Exception=" + e.getMessage());
	        	e.printStackTrace();
	        }		
		}
	}	
	
	/*
	 * Helper method: Return person to person email body text
	 */
	public String getP2PInvitationEmailBodyText(String invitationCode)
	{
		// invitationCode has to be non-null; it is upper-cased inline, so a code such as ab12
		// appears as AB12 in the text.
		L.v("called.. invitationCode=" + invitationCode);
		
		String message;
		
		// The sign-off uses the current backend user's first name, so that user has to be loaded
		// before this is called.
		message = "Hello my friend,\n\nHow are you doing? Long time no see!\n\n"
				+ "Good news: I have added you to the Guest List for Alumni Disco, " +
				"the invitation-only service to Meet Fun Young Business Professionals " +
				"via Your Alumni Networks (founded by Columbia & Harvard Alumni in Paris)\n\n" +
				"\nAlumni Disco is by-invitation only, you need to be invited by a member to be part of the network.\n\n" +
				"Download the app here: http://www.app.example. Then join with my invitation code:\n" 
				+ invitationCode.toUpperCase() + "\n\n" +
				"Easy! Please do not forward this invitation code to anyone as SOMEONE MAY SIGN UP WITH YOUR CODE. " +
				"This is a PERSONAL invitation, please use this code now!\n\n" +
				"Let’s catch up there :)\n\n" 
				+ MyBackend.getInstance().currentUser.firstName + "\n\nPS: don’t forget to swipe me right! ;)";
	
		return message;
	}
	
	/*
	 * Helper method: Remove accents and other non-ASCII characters from a string
	 */
	private String helperStringWithoutAccents(String sourceString)
	{
		// Used for contact names and sender names; the input has to be non-null.
		L.v("called.. sourceString=" + sourceString);
		
		// NFD splits an accented letter into its base letter plus a combining mark, so É becomes E
		// followed by a separate accent character.
		String outputString = Normalizer.normalize(sourceString, Normalizer.Form.NFD);
		// Drops every non-ASCII character, both the combining marks left by NFD and letters with
		// no ASCII base, so such a name may shrink or become empty. Example: Élodie becomes
		// Elodie.
		outputString = outputString.replaceAll("[^\\p{ASCII}]", "");
		L.v("outputString=" + outputString);
		
		// If string is not too short, first character to capital and the rest to lower case
		if (outputString.length() > 2)
		{
			// Only strings longer than two characters are recased: MCDONALD becomes Mcdonald and
			// o'brien becomes O'brien, while JO stays JO.
			outputString = outputString.substring(0, 1).toUpperCase()
					+ outputString.substring(1).toLowerCase();
			L.v("output+titlecase=" + outputString);
		}
		
		return outputString;
	}	
	
	/*
	 * Return true if text contains any of the illegal chars
	 */
	public boolean containsIllegalChars(String toExamine) {
	        // The pattern is compiled on each call; apostrophe, hyphen, period, comma and space
	        // are not in the set, so a name like Mary-Jane O'Neil passes.
	        Pattern pattern = Pattern.compile("[~§!\"@#€$¢%&/(){}=?+^*_\\<>\\|]");
	        Matcher matcher = pattern.matcher(toExamine);
	        // find succeeds on the first listed character found anywhere in the text; a null
	        // argument throws from matcher.
	        return matcher.find();
	}	

	
	/**
	 * Rejects null, empty and illegal-character names; once bIsGood is false the later checks are
	 * skipped, so containsIllegalChars never gets null.
	 */
	private boolean helperIsGoodName(String firstname)
	{	
		boolean bIsGood = true;
		
		if (firstname == null)
			bIsGood = false;
		
		if (bIsGood == true && firstname.length() == 0)
			bIsGood = false;
		
		if (bIsGood == true && containsIllegalChars(firstname))
			bIsGood = false;
		
		return bIsGood;
		
	}
	
	/*
	 * Helper method for generating SendGrid invitation subject
	 */
	private String helperGetInvitationEmailSubject(String firstname, String lastname, String senderFirstName)
	{	
		String firstName = "";		
		
		if (helperIsGoodName(firstname))
		{
			firstName = firstname + ", ";
		}
		
	    String message = firstName + "I would like to introduce you to my business contacts"; 
	    
	    return message;
	}
	
	/*
	 * Helper method for generating invitation email body text
	 */
	private String helperGetInvitationEmailBodyText(String senderFirstname, String senderLastname,
			String recipientFirstname, boolean includeDisclaimer)
	{		
		String message;
		
		// The sending helper always passes false, so invitations go out without this line.
		String disclaimer = "";
		if (includeDisclaimer == true)
		{
			disclaimer = "Copyright &copy; 2014 Example Inc. 100 Example St. CA 00000. All Rights Reserved.";
		}
		
		String recipientfirstname = "";		
		// A good name is prefixed with a space so the greeting reads "Hey Anna, how…"; otherwise
		// it reads "Hey, how…".
		if (helperIsGoodName(recipientFirstname))
		{			
			recipientfirstname = " " + recipientFirstname;
		}
		
		message = "Hey" + recipientfirstname + ", how are you doing?\n\n"
				+ "I would like to introduce you to new business contacts.\n\n"
				+ "Please accept this invitation and download the free AheadApp to get the introductions:\n\n"
				+ "To download, please go to http://www.app.example and click button to download (supports both iPhone and Android)\n\n"			
				+ disclaimer;
		
		return message;
	}

	/*
	 * Helper method for generating invitation email body HTML
	 */
	private String helperGetInvitationEmailBodyHtml(String senderPictureUrl,String senderFirstname, 
				String senderLastname,
				String recipientFirstname, boolean includeDisclaimer)
	{
		// Returns one HTML document; every caller-supplied value placed in it goes through
		// helperHtmlEncode first.
		String message;
	
		final String LOGO_HEIGHT = "160"; 
		final String APP_STORE_BUTTON_HEIGHT = "50";
		
		// A null picture URL is encoded as the text null, so the image tag then points at that
		// word instead of a URL.
		final String emailPreHeader = "<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.0 Transitional//EN' " +		
				"'http://www.w3.org/TR/REC-html40/loose.dtd'><html><head><meta http-equiv='Content-Type' " +
				"content='text/html charset=UTF-8'/><title>Invitation to expand your network via AheadApp</title></head><body>" +
		
				"<div align='center'>" +
				"<div style='width: 500px;'><p align='center'><img height='" + LOGO_HEIGHT + "' style='padding: 10px; display: block;' " +
				"src='" + helperHtmlEncode(senderPictureUrl) + "' alt='Picture of the user inviting'></p>" +
				"</div><div style='width: 500px; text-align: left;'>" +				

				// User info
				"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px; margin-bottom: 0 !important; padding-bottom: 0;'>Hi there,</p>" +
				"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px;'>" +
					helperHtmlEncode(senderFirstname) + " " + helperHtmlEncode(senderLastname) + " wants you to try Ahead! Ahead let's you meet Professionals near you and expand your network!" +
				"</p>" +
				
				// Download buttons
				"<table style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 15px;'>" +
				"<tr>" +
				"<td align='center' style='padding-right: 10px; vertical-align: top;'><a href='" + MyEmailService.URL_DOWNLOAD_IOS + "' target='_blank'>" +
				"<img height='" + APP_STORE_BUTTON_HEIGHT + "' src='http://images.app.example/images/DownloadFromAppStore.png' alt='Download Ahead for iPhone, iPad or iPod Touch from App Store'>" +
				"<br>Download on App Store" +
				"</a></td>" +
				"<td align='center' style='padding-left: 10px; vertical-align: top;'> <a href='" + MyEmailService.URL_DOWNLOAD_ANDROID + "' target='_blank'>" +
				"<img height='" + APP_STORE_BUTTON_HEIGHT + "' src='http://images.app.example/images/DownloadFromGooglePlay.png' alt='Download Ahead for Android from Google Play Store'>" +
				"<br> Get it on Google Play" +
				"</a>" +		
				" </td>" +
				" </tr>" +
				" </table>" +
				"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px; padding-top: 10px;'>Thanks!<br>- The Ahead Team</p>" +
												
				"</div>";
										
		// Disclaimer						
		final String emailPostFooter = "</body></html>";		
		final String emailFooter = "<footer><p style='color: #000000 !important; font-family: Helvetica, Arial, sans-serif; font-size: 10px;'>Copyright &copy; 2014 Example Inc. 100 Example St. CA 00000. All Rights Reserved.</p></footer>";
		
		// Without the disclaimer the footer element is left out and only the closing body and html
		// tags follow.
		if (includeDisclaimer == false)
		{
			message = emailPreHeader + emailPostFooter;
		}
		else
		{
			// The footer is placed after the content and before the closing tags.
			message = emailPreHeader + emailFooter + emailPostFooter;
		}
								
		return message;
	}
	
	/*
	 * Helper method: Sending invitation to one person
	 */
	private boolean helperSendInvitationEmailSynchSendGrid(Contact inRecipient,
			String inSenderFirstName, String inSenderLastName, String inSenderPictureUrl)
	{		
		// Reads the first recipient address outside the try, so a contact with no addresses throws
		// to the sending loop, which catches it and retries.
		L.v("called.. senderFirstName=" + inSenderFirstName + "; senderLastName=" + inSenderLastName +
			"; senderPictureUrl=" + inSenderPictureUrl +
			"; recipientEmail0=" + inRecipient.emailAddresses.get(0) + ", recipientFirstName=" + inRecipient.firstName +
				", recipientLastName=" + inRecipient.lastName);
		
		boolean bResult = false;
		
		try
		{										
			// Strip accents from sender names
			String senderFirstName = helperStringWithoutAccents(inSenderFirstName);
			String senderLastName = helperStringWithoutAccents(inSenderLastName);
			String senderPictureUrl = inSenderPictureUrl;
			Contact recipient = inRecipient;
			
			// A new client is created per invitation, built with the class-wide credentials.
			SendGrid sendgrid = new SendGrid(MyEmailService.SENDGRID_USERNAME, MyEmailService.SENDGRID_PASSWORD);
			
			String messageText = helperGetInvitationEmailBodyText(senderFirstName, senderLastName, recipient.firstName, false);
			sendgrid.setText(messageText);
			
			String messageHtml = helperGetInvitationEmailBodyHtml(senderPictureUrl, senderFirstName, senderLastName,
							recipient.firstName, false);
			
			sendgrid.setHtml(messageHtml);
			
			String subject = helperGetInvitationEmailSubject(recipient.firstName, recipient.lastName, senderFirstName);
			sendgrid.setSubject(subject);
					
			
			// Do not send mail to empty, FB or own email addresses
			ArrayList<String> addresses = new ArrayList<String>();
			for (int i = 0; i < recipient.emailAddresses.size(); i++)
			{
				String email = recipient.emailAddresses.get(i);
				// Drops empty addresses, any address containing @facebook.com, and the current
				// user's own address, so the user never sends an invitation to themselves.
				if (!email.isEmpty() 
						&& !email.contains("@facebook.com")
						& !email.contentEquals(MyBackend.getInstance().currentUser.qbUser.getEmail()))
				{
					addresses.add(email);
				}
				else
				{
					L.d("Discarding email address: " + email);
				}
			}
			
			// When every address was filtered out, the contact is dropped from the queue, so the
			// queue moves on, and this returns false.
			if (addresses.size() == 0)
			{
				// No email addresses; abort
				L.w("No email addresses; abort sending..");
				// Same lock as the loop's move; removing the queued contact lets the queue move on
				// even though this call reports failure.
				synchronized (this)
				{
					contactsToBeInvited.remove(inRecipient);
				}
				// The loop then logs this as a failed send; the contact is already gone, so it is
				// not retried.
				return false;				
			}
			
			// All kept addresses go into the one message, so a contact with three valid addresses
			// gets a single send.
			for (int i = 0; i < addresses.size(); i++)
			{
				sendgrid.addTo(addresses.get(i));
			}
	
			
			// The From name is the stripped sender name, while the address is the fixed sender
			// address.
			String fromName = senderFirstName + " " + senderLastName;			
			String fromEmail = SENDGRID_VERIFIED_EMAIL;
			
			sendgrid.setFromName(fromName);
			sendgrid.setFrom(fromEmail);
			
			// The category separates debug builds from released ones in SendGrid's statistics.
			if (MyConfig.DEBUG_ENABLED)
			{
				sendgrid.addCategory("Development");
			}
			else
			{
				sendgrid.addCategory("Invitation_AND");
			}
			
	        // Estimate message size and include it to the logger output	        
	        float fMessageSize = (sendgrid.getText().length() + sendgrid.getHtml().length() + sendgrid.getSubject().length())
	        		* 8 ;
	        
	        // Size estimate: characters of text, HTML and subject times 8, divided by 1024 and cut
	        // to an integer; 2,000 characters give 16,000 / 1024 ≈ 15.6, logged as 15.
	        L.i("Email sent to '" + recipient.emailAddresses.get(0) + "' (+" + (recipient.emailAddresses.size() - 1) + " emails) from '" 
	        	+ fromEmail + "' address. Message text size is about " + (int)(fMessageSize / 1024.0f) + " KB.");
			
			// Send mail
			String sendString = sendgrid.send();
			
			// send() blocks until the service answers, so this helper is only called from the
			// background loop.
			L.d("sendString=" + sendString);
			
			// Success means the response text contains "success"; a null response throws, and the
			// catch below turns that into false.
			if (sendString.contains("success"))
			{
				bResult = true;
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
				{
					Tracker t = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
					t.send(MapBuilder.createEvent("APP", "action", "SendInvitationEmail", 1L).build());
				}
			}
			else
			{
				bResult = false;
				if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
				{
					Tracker t = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
					t.send(MapBuilder.createEvent("APP", "action", "SendInvitationEmail_Error", 1L).build());
				}
			}
				
		}
		catch (Exception e)
		{
			// Every exception, from name stripping through send, ends here as false, so the loop
			// leaves the contact queued.
			L.e("Exception in sending email; E=", e.getMessage());
			e.printStackTrace();
			bResult = false;
		}
			
		return bResult;
	}

	/*
	 * Helper method: Send welcome email to the new user (asynch, no results)
	 */
	public void sendWelcomeEmailAsynch(final UserProfile profile,
			final UserProfile reco1, final UserProfile reco2)
	{
		// profile, reco1 and reco2 have to be non-null; their fields are read on the new thread,
		// and a null field shows up as the word null in the text.
		L.v("called..");	
		
		// Cleared before the thread starts and not saved here; the stored value changes at the
		// next saveToLocalStorage call.
		isWelcomeEmailSendingRequested = false;
	
		// Fire-and-forget: nothing is retried, and the outcome appears only in the log and the
		// analytics event.
		Thread threadBgEmailSending = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Main background logic
				
				L.d("Send welcome email to the new user in the background..");
				
				try {
					SendGrid sendgrid = new SendGrid(MyEmailService.SENDGRID_USERNAME, MyEmailService.SENDGRID_PASSWORD);
					
					// The plain-text part puts names and headlines in unescaped; the HTML part
					// below escapes them with helperHtmlEncode.
					String messageText = profile.firstName + ", welcome to AheadApp!" +
							"\nWe Match Smart Business Professionals Globally!" +
							"\n\nHere are some professionals who wants to meet near you:" +
							"\n** " + reco1.firstName + ", " + reco1.headline +
							"\n** " + reco2.firstName + ", " + reco2.headline +
							"\n\n" +
							"We are pleased to have you on board :)" +
							"\n\n" +
							"EXPAND YOUR PROFESSIONAL NETWORK" +
							"\nMEET TALENTS AND ENTREPRENEURS NEAR YOU" +
							"\n\nAheadApp allows you to meet professionals near you" +
							"\n1. Express your interest" +
							"\n2. If your other party is also interested, then you will meet" +
							"\n3. Chat with your matches inside the app" +
							"\n\n" +							
							"Want to give us your opinion? Please send us an email to contact@app.example" +
							"\nFor technical issues, please send us an email to support@app.example." +
							"\n";
					
					sendgrid.setText(messageText);
					
					String messageHtml = "<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.0 Transitional//EN' " +
							"'http://www.w3.org/TR/REC-html40/loose.dtd'><html><head>" +
							"<meta http-equiv='Content-Type' content='text/html charset=UTF-8'/><title>Welcome to Ahead</title></head>" +
							"<body><div align='center'>" +
							"<div style='height: 50px; width: 500px; text-align: center; background: #277bb6;'>" +
							"<table align='left'><tr><td style='width: 150px; text-align: center;'>" +
							"<img height='40' src='http://images.app.example/images/LogoHeader.png' " +
							"alt='Ahead logo'></td>" +
							"<td style='height: 50px; width: 350px; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 18px; color: #FFFFFF; text-align: left;'> We Match Talents and Entrepreneurs! </td></tr></table></div>" +
							// User info
							"<div style='width: 500px; text-align: left;'>" +
							"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px;'><b>" + helperHtmlEncode(profile.firstName) + "</b>, welcome to AheadApp!</p>" +
							"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px;'>" +
								"Here are some professionals who wants to meet near you:" +
							"</p>" +
												
							"<table align='left' style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 13px; padding-bottom: 30px;'>" +
							"<tr><td style='width: 50px;'><img height='60' style='display: block;' " +
							"src='" + helperHtmlEncode(reco1.pictureUrl) + "' alt='Picture of the recommendation'></td> " +
							"<td style='width: 200px; padding-left: 10px;'><b>" + helperHtmlEncode(reco1.firstName) + "</b>, " + helperHtmlEncode(reco1.headline) + "</td>" +
							
							"<td style='width: 50px;'><img height='60' style='display: block;' " +
							"src='" + helperHtmlEncode(reco2.pictureUrl) + "' alt='Picture of the recommendation'></td> " +
							"<td style='width: 200px; padding-left: 10px;'><b>" + helperHtmlEncode(reco2.firstName) + "</b>, " + helperHtmlEncode(reco2.headline) + "</td></tr>" +				
							"</table>" +
									
							"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px; margin-bottom: 0 !important;'>" +
								"Want to give us your opinion? Please send us an email to <a href='mailto:contact@app.example'>contact@app.example</a>" +
							"</p>" +
							"<p align='left' style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px;'>" +
								"Enjoy the power of AheadApp!<br>Your AheadApp Team" +
							"</p>" +
							"</div>" +
									
							"</div>" +
							"</body>" +
							"</html>";
					sendgrid.setHtml(messageHtml);
											
					String subject = "Welcome to AheadApp!";
					sendgrid.setSubject(subject);
					
					// The welcome goes to the current backend user's address and name, not to the
					// profile passed in, which supplies only the greeting name.
					sendgrid.addTo(MyBackend.getInstance().currentUser.qbUser.getEmail());
					sendgrid.addToName(MyBackend.getInstance().currentUser.firstName + " " + MyBackend.getInstance().currentUser.lastName);
					
					// Debug builds add a second recipient with its own name, added in the same
					// order as the address.
					if (MyConfig.DEBUG_ENABLED)
					{
						// Yes, add 'To' name for this too!
						sendgrid.addTo("developer@mail.example");
						sendgrid.addToName("DEBUG");
					}
					
					String fromName = "AheadApp";			
					String fromEmail = SENDGRID_VERIFIED_EMAIL2;
					
					sendgrid.setFromName(fromName);
					sendgrid.setFrom(fromEmail);			
					
					if (MyConfig.DEBUG_ENABLED)
					{
						sendgrid.addCategory("Development");
					}
					else
					{
						sendgrid.addCategory("Welcome_AND");
					}
					
					// Send mail
					String sendString = sendgrid.send();
					
					L.d("sendString=" + sendString);
					
					// The result only picks the analytics event; on failure the welcome is not
					// sent again, and the flag is already cleared.
					if (sendString.contains("success") )
					{
						// Email sent								
						if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
						{
							Tracker t = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
							t.send(MapBuilder.createEvent("APP", "action", "SendWelcomeEmail", 1L).build());
						}
					}
					else
					{
						if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
						{
							Tracker t = GoogleAnalytics.getInstance(appContext).getDefaultTracker();
							t.send(MapBuilder.createEvent("APP", "action", "SendWelcomeEmail_Error", 1L).build());
						}
					}
					
						
				}
				catch (Exception exception)
				{
					// Any exception, including a missing recommendation or backend user, ends the
					// thread with a warning and nothing sent.
					L.w("AA Exception in sending welcome email; E=" + exception.getMessage());
				}
				
			}
		});
		
		threadBgEmailSending.start();		
	}

	/*
	 * Helper method: Send notification email when a friend has joined (does nothing)
	 */
	public void sendFriendJoinedEmailAsynch(final String toEmail, final String toFirstName, 
			final String friendFirstName, final String friendLastName)
	{
		// Only logs the call; no email is built or sent.
		L.v("called..");	
	}
	
	/*
	 * Helper method: Send notification email to the target user (asynch, no results)
	 */
	public void sendUserNotificationAsynch(final UserProfile profile, final String notificationText)
	{
		// The text goes in unescaped in the plain-text part and the subject, and escaped in the
		// HTML part; a null text appears as null.
		L.v("called.. notificationText=" + notificationText);
		
		Thread threadBgEmailSending = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Main background logic
		        try
		        {
		        	SendGrid sendgrid = new SendGrid(MyEmailService.SENDGRID_USERNAME, MyEmailService.SENDGRID_PASSWORD);
		        	
		            String szAppName = "AHEADAPP";
		        	            	
		        	// The greeting uses profile.firstName; the recipient is profile.qbUser's
		        	// address, so both have to be set.
		        	String messageText = "Hi " + profile.firstName + "!\n\n"
		        			+ "This is an automated notification:\n"
		        			+ notificationText
		        			+ "\n\nIf you have any questions or need any help, please send us an email to support@app.example";
					        	
		        	sendgrid.setText(messageText);
		        	
		        	String messageHtml = "<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.0 Transitional//EN' " +
						"'http://www.w3.org/TR/REC-html40/loose.dtd'><html><head>" +
						"<meta http-equiv='Content-Type' content='text/html charset=UTF-8'/><title>AheadApp Notification</title></head>" +
						"<body><div align='center'>" +
						"<div style='height: 50px; width: 500px; text-align: center; background: #277bb6;'>" +
						"<table align='left'><tr><td style='width: 150px; text-align: center;'>" +
						"<img height='40' src='http://images.app.example/images/LogoHeader.png' " +
						"alt='Logo'></td>" +
						"<td style='height: 50px; width: 350px; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 18px; color: #FFFFFF; text-align: left;'> Automated User Notification</td></tr></table></div>" +
						// User info
						"<div style='width: 500px; text-align: left;'>" +
						"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px;'>" +
							"Hi <b>" + helperHtmlEncode(profile.firstName) + "</b>!" +
						"</p>" +				
						"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px;'>" +
							"This is an automated notification:<br><b>" + helperHtmlEncode(notificationText) + "</b>" +
						"</p>" +				
						"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px; margin-bottom: 0 !important;'>" +
						"If you have any questions or need any help, please send us an email to <a href='mailto:contact@app.example'>contact@app.example</a>" +
						"</p>" +
						"<p style='color: #000000 !important; font-family: Helvetica-Light, Helvetica, Arial, sans-serif; font-size: 16px; margin-bottom: 0 !important;'>" +
							"If you don't want to get any emails from us anymore, you may unsubscribe at any time using the link below." +
						"</p>" +
						"</div>" +
								
						"</div>" +
						"</body>" +
						"</html>";
		        	
		        	
		        	sendgrid.setHtml(messageHtml);            	
		        	
		        	// The subject is the upper-case app prefix, a colon and a space, and then the
		        	// whole notification text.
		        	String subject = szAppName + ": " + notificationText;
		        	sendgrid.setSubject(subject);
		        					
					sendgrid.addTo(profile.qbUser.getEmail());	
					
					String fromName = "AheadApp";			
					String fromEmail = SENDGRID_VERIFIED_EMAIL;
					
					sendgrid.setFromName(fromName);
					sendgrid.setFrom(fromEmail);			
					
					sendgrid.addCategory("Notification_AND");
							
					String sendString = sendgrid.send();

					// The result is only logged; a failed notification is not retried.
					if (sendString.contains("success") )
					{
						L.v("User notification sent successfully!");									
					}
					else
					{									
						L.d("User notification sending failed!");
					}	            	
					        	
		        }
		        catch (Exception e){
		        	L.e("Exception in sending email; E=", e.getMessage());
		        	e.printStackTrace();
		        }
		        
	
				
			}
		});
		
		threadBgEmailSending.start();		
	}

	
	/*
	 * Helper method: Send email to admin when new profile has been created
	 */
	public void sendMgmtNotificationNewUserEmailAsynch(final UserProfile profile)
	{
		// profile has to be non-null; its names are read here on the calling thread, before the
		// background thread starts.
		L.v("called.. profile name=" + profile.firstName + " " + profile.lastName);
		
		Thread threadBgEmailSending = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Main background logic
		        try
		        {
		        	SendGrid sendgrid = new SendGrid(MyEmailService.SENDGRID_USERNAME, MyEmailService.SENDGRID_PASSWORD);
		        	
		            String szAppName = "AHEADAPP";
		        	
		        	// Numeric fields such as the user id and the connection count are added as
		        	// they are; only text fields in the HTML go through helperHtmlEncode.
		        	String messageText = szAppName + " NOTIFICATION: NEW PROFILE!" + "\n\n"
		        			+ profile.firstName + " " + profile.lastName
		        			+ "(" + profile.qbUser.getId() + " / " 
		        			+ profile.linkedinID + "), email=" + profile.qbUser.getEmail();
		        	
		        	sendgrid.setText(messageText);

		        	String messageHtml = "<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.0 Transitional//EN' " +
							"'http://www.w3.org/TR/REC-html40/loose.dtd'>" + 
							"<html><head>" + 
							"<meta http-equiv='Content-Type' content='text/html charset=UTF-8'/>" +
							"<title>" + szAppName + ": New profile!</title></head><body>" +
		        			"<div align='center'><p style='color: #000000 !important; font-family: Helvetica, Arial, sans-serif; font-size: 20px;'>"
		        			+ szAppName + ": New user has been created ("
		        			+ profile.qbUser.getCreatedAt().toString()
		        			+ ")" +
		        			"</p><p>" +
		        			"<img height='160' style='padding: 10px; display: block;' src='" +
		        			helperHtmlEncode(profile.pictureUrl) + "' alt='Picture of the user'>" +
		        			"</p>" +		        			
		        			"<p style='color: #000000 !important; font-family: Helvetica, Arial, sans-serif; font-size: 22px; margin-bottom: 0 !important; padding-bottom: 20px;'>" +
		        			helperHtmlEncode(profile.firstName) + " " + helperHtmlEncode(profile.lastName) +
		        			"</p>" +
		        			"<table align='center' style='color: #000000 !important; font-family: Helvetica, Arial, sans-serif; font-size: 16px;'>" +
		        			"<tr><td><p><b>Ahead ID:</b></p></td> <td><p>" + profile.qbUser.getId() + "</p></td></tr>" +
		        			"<tr style='padding-right: 10px;'><td><p><b>LinkedIn ID:</b></p></td> <td><p>"
		        				+ helperHtmlEncode(profile.linkedinID) + "</p></td></tr>" +
		        			"<tr><td><p><b>Email:</b></p></td> <td><p>"
		        				+ helperHtmlEncode(profile.qbUser.getEmail()) + "</p></td></tr>" +		        			
		        			"<tr><td><p><b>Headline:</b></p></td> <td><p>"
		        				+ helperHtmlEncode(profile.headline) + "</p></td></tr>" +		        				        			
		        			"<tr><td><p><b>Industry:</b></p></td> <td><p>"
		        				+ helperHtmlEncode(profile.industry) + "</p></td></tr>" +
		        			"<tr><td><p><b>Location:</b></p></td> <td><p>"
		        				+ helperHtmlEncode(profile.locationPlace) + "</p></td></tr>" +		        		
		        			"<tr><td><p><b>NumOfConnections:</b></p></td> <td><p>"
		        				+ profile.numOfConnections + "</p></td></tr>" +		
		        			"<tr><td><p><b>Tags:</b></p></td> <td><p>"
		        				+ helperHtmlEncode(profile.qbUser.getTags().toString()) + "</p></td></tr>" +						        				        						        			
		        			"</table>" +
		        			"<p style='color: #000000 !important; font-family: Helvetica, Arial, sans-serif; font-size: 20px; padding-top: 40px;'>" +
		        			"See more information at <a href='http://www.app.example/adminpanel' target='_blank'>Admin Panel</a>" +
		        			"</p>" +
		        			"</div>" +
		        			"</body></html>";

		        	
		        	sendgrid.setHtml(messageHtml);

		        	String subject = szAppName + ": New profile: " + profile.firstName + " " + profile.lastName;
		        	sendgrid.setSubject(subject);
		        					
					// Admin notifications go to a fixed address and do not depend on the current
					// user.
					sendgrid.addTo("developer@mail.example");	
					
					String fromName = "Ahead Notifications";			
					String fromEmail = SENDGRID_VERIFIED_EMAIL;
					
					sendgrid.setFromName(fromName);
					sendgrid.setFrom(fromEmail);			
					
					sendgrid.addCategory("Mgmt_Notification");
							
					String sendString = sendgrid.send();

					if (sendString.contains("success") )
					{
						L.v("Ahead Notification sent successfully!");									
					}
					else
					{
						L.d("Ahead Notification sending failed!");
					}	            	
					        	
		        }
		        catch (Exception e){
		        	L.e("Exception in sending email; E=", e.getMessage());
		        	e.printStackTrace();
		        }
		        
	
				
			}
		});
		
		threadBgEmailSending.start();		
	}

	/*
	 * Helper method: Send email to admin when an invitation has been requested
	 */
	public void sendMgmtNotificationRequestForInvitation(final String additionalDetails)
	{
		// additionalDetails goes unescaped into the text part and escaped into the HTML part.
		L.v("called.. additionalDetails=" + additionalDetails);
		
		
		Thread threadBgEmailSending = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Main background logic
		        try
		        {
		        	SendGrid sendgrid = new SendGrid(MyEmailService.SENDGRID_USERNAME, MyEmailService.SENDGRID_PASSWORD);
		        	
		            String szAppName = "AHEADAPP";
		        	
		        	String messageText = szAppName + " NOTIFICATION: INVITATION REQUEST!\n\n"
		        			+ "NOTE: " + additionalDetails;		        			
		        	
		        	sendgrid.setText(messageText);
		        	
		        	String messageHtml = "<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.0 Transitional//EN' " +
							"'http://www.w3.org/TR/REC-html40/loose.dtd'>" +							
							"<html><head>" +
							"<meta http-equiv='Content-Type' content='text/html charset=UTF-8'/>" +
							"<title>" + szAppName + ": Invitation Request!" + "</title></head><body>" +
		        			"<div align='center'>" +
		        			"<p style='color: #000000 !important; font-family: Helvetica, Arial, sans-serif; font-size: 20px;'>"
		        			+ szAppName + ": Invitation Request!" +		        			
		        			"</p>" +
		        			"<p><b>Note:</b><br>" +
		        			helperHtmlEncode(additionalDetails) +
		        			"</p>";
														
		        	sendgrid.setHtml(messageHtml);

		        	String subject = szAppName + ": Invitation Request!";
		        	sendgrid.setSubject(subject);
		        					
					// Sent to the same fixed admin address as the new-profile notification, in the
					// same category.
					sendgrid.addTo("developer@mail.example");	
					
					String fromName = "Ahead Notifications";			
					String fromEmail = SENDGRID_VERIFIED_EMAIL;
					
					sendgrid.setFromName(fromName);
					sendgrid.setFrom(fromEmail);			
					
					sendgrid.addCategory("Mgmt_Notification");
							
					String sendString = sendgrid.send();

					if (sendString.contains("success") )
					{
						L.v("Ahead Notification sent successfully!");									
					}
					else
					{
						L.d("Ahead Notification sending failed!");
					}	            	
					        	
		        }
		        catch (Exception e){
		        	L.e("Exception in sending email; E=", e.getMessage());
		        	e.printStackTrace();
		        }
		        
	
				
			}
		});
		
		threadBgEmailSending.start();	
		
	}

	
	/*
	 * Helper method: Send android logs to admin (asynch, no results)
	 */
	public void sendAndroidLogsByUserEmailAsynch(final String szUseCaseDescription)
	{
		// Nothing happens, not even a thread, unless log sending is on in the config.
		L.v("called..");
		
	    // Check if logs should be sent at all
        if (!MyConfig.DEBUG_LOGS_SENDING_ENABLED)
        {
        	// Logs sending is not enabled! Do nothing..
        	L.w("Debug logs sending is not enabled! Do nothing..");
    		return;
        }
        
		
    	// Runs entirely in the background; getFilesDir needs the stored Context, and a missing
    	// Context ends up in the catch below.
    	Thread threadBgEmailSending = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Main background logic
		        try
		        {
		        	// Gather logs from the application buffer and save them to a file
		        	String filePath = appContext.getFilesDir() + "/logs.txt";
		        	// The log file is written to the app's private files directory under a fixed
		        	// name, so each report reuses the same path.
		        	IloDebug.extractLogToFile(filePath);
		        	
	            	SendGrid sendgrid = new SendGrid(MyEmailService.SENDGRID_USERNAME, MyEmailService.SENDGRID_PASSWORD);
	            	
		        	// Kept as the message when no file exists after extraction, so the report is
		        	// still sent with only the user details.
		        	String szLogsMessage = "Error in getting logs..";
		        	
		        	// Attach the file (if it exists)
		        	File fileLog = new File(filePath);
		        	// The attachment is added only when the file exists, which also covers an
		        	// extraction that wrote nothing.
		        	if (fileLog.exists())
		        	{
		        		sendgrid.addAttachment(fileLog);		        		
		        		szLogsMessage = "See logs attached..\n\n";
		        	}
		        	
		            String szAppName = "AHEADAPP";
		        	
		        	String messageText = szAppName + " LOGS REPORT" + "\n\n"
		        			+ "USER:" + "\n\n"
		        			+ MyBackend.getInstance().currentUser.firstName + " " + MyBackend.getInstance().currentUser.lastName
		        			+ "(" + MyBackend.getInstance().currentUser.qbUser.getId() + " / " + MyBackend.getInstance().currentUser.linkedinID
		        			+ ")" + "\n\n"
		        			+ "Email: " + MyBackend.getInstance().currentUser.qbUser.getEmail() 
		        			+ "\n\n"
		        			+ "USE CASE: " + szUseCaseDescription + "\n\n"
		        			+ szLogsMessage;
		        	// Log reports set only a plain-text body; no HTML part is built.
		        	sendgrid.setText(messageText);
		        	
		        	String subject = szAppName + ": Logs from " + MyBackend.getInstance().currentUser.firstName 
	        			+ " " + MyBackend.getInstance().currentUser.lastName;
		        			
		        	sendgrid.setSubject(subject);
		        					
					sendgrid.addTo("dev@app.example");
					
					String fromName = "Ahead Logs";					
					String fromEmail = SENDGRID_VERIFIED_EMAIL;
					
					sendgrid.setFromName(fromName);
					sendgrid.setFrom(fromEmail);			
					
					sendgrid.addCategory("Mgmt_Logs");
							
					String sendString = sendgrid.send();

					if (sendString.contains("success") )
					{
						L.d("Ahead Logs sent successfully!");									
					}
					else
					{
						L.w("Ahead Logs sending failed!");
					}	            	
					        	
		        }
		        catch (Exception e){
		        	L.e("Exception in sending email; E=", e.getMessage());
		        	e.printStackTrace();
		        }
		        
	
				
			}
		});
		
		threadBgEmailSending.start();		
	}
	
	public void recommendToFriendViaFacebook(Activity activity)
	{
		// Opens the Facebook screen and records the tap in analytics when that is enabled; nothing
		// here waits for a result.
		L.v("called..");
		
		Intent startIntent = new Intent(activity, IloFacebookActivity.class);
		// Starting an activity from the Application context, not from the Activity, requires
		// FLAG_ACTIVITY_NEW_TASK, or Android throws.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.getApplication().startActivity(startIntent);
		
		
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
		{
			Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
			t.send(MapBuilder.createEvent("UX", "touch", "RecommendToFriendsFacebook", 1L).build());
		}
		
		
	}	
	
    public void recommendToFriendViaTwitter(Activity activity)
    {
    	L.v("called..");
    	try
    	{
			// Both values are form-encoded with helperUrlEncode, so spaces become + and symbols
			// such as & become percent codes inside the query string.
			String tweetUrl =
			        String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
			        		helperUrlEncode("I recommend you this app to meet new business professionals: @ExampleHandle Let me know if you like it! It's Free :)"),
			                helperUrlEncode("http://www.app.example/"));
			
			// Left without a package, this view intent resolves to any handler of the link, such
			// as a browser.
			Intent startIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(tweetUrl));
            
            // Prefer the Twitter app if it is installed
            final List<ResolveInfo> matches = activity.getPackageManager().queryIntentActivities(startIntent, 0);
            // If more than one installed package matches, setPackage is called for each and the
            // last one wins.
            for (final ResolveInfo info : matches) {
                // Compares a lower-cased package name against a lower-case prefix, so the match
                // ignores letter case.
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                	startIntent.setPackage(info.activityInfo.packageName);
                }
            }
            // Needed for the same reason as in the Facebook method: the activity is started from
            // the Application context.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		
    		activity.getApplication().startActivity(startIntent);
    		
    		
    		if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
    		{
    			Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
    			t.send(MapBuilder.createEvent("UX", "touch", "RecommendToFriendsTwitter", 1L).build());
    		}
    	}
    	catch (Exception e)
    	{
    		// Catches any failure, such as no activity able to handle the link, so a share tap
    		// never crashes the caller.
    		L.w("Unable to send Twitter tweet! E=" + e.getMessage());
    		e.printStackTrace();
    	}
	}    

    public void recommendToFriendViaEmail(Activity activity)
    {
    	L.v("called..");    	
    	
		// ACTION_SEND with a subject and body leaves the choice of app and recipient to the user;
		// nothing is sent from this class.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		emailIntent.setType("plain/text");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this app!");
		
		emailIntent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				"Hello my friend, long time no see!\n\n"
				+ "I want to recommend you this application, as it can be " +
				"interesting for you to meet new business professionals:\n" +
				"www.app.example" +
				"\n\nCheck it out and let me know if you like it too! It's free! :)"
				+ "\n\n-- " + MyBackend.getInstance().currentUser.firstName);
		
		// The chooser is shown each time, even if the user has a default app for this kind of
		// intent.
		final Intent startIntent = Intent.createChooser(emailIntent, "Send Email Using:");
		
		// The chooser is also started from the Application context, so it needs this flag as well.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.getApplication().startActivity(startIntent);

		
		if (MyConfig.GOOGLE_ANALYTICS_ENABLED)
		{
			Tracker t = GoogleAnalytics.getInstance(activity).getDefaultTracker();
			t.send(MapBuilder.createEvent("UX", "touch", "RecommendToFriendsEmail", 1L).build());
		}
		
	}
      
    
    /**
     * Turns any value, including numbers and null, into HTML-escaped text for the email templates.
     */
    private String helperHtmlEncode(Object value)
    {
    	// String.valueOf turns null into the text null; htmlEncode then escapes <, >, &, and both
    	// quote marks, so a value can't close the single-quoted attributes used in the templates.
    	// Example: Tom & Jerry becomes Tom &amp; Jerry.
    	return TextUtils.htmlEncode(String.valueOf(value));
    }
    
    private String helperUrlEncode(String s)
    {
    	try
    	{
    		// Form encoding: "a b&c" becomes "a+b%26c".
    		return URLEncoder.encode(s, "UTF-8");
    	}
    	catch (UnsupportedEncodingException e)
    	{
    		// Java requires every platform to support UTF-8, so this branch is not expected to
    		// run; the checked exception is turned into an unchecked one.
    		L.w("UTF-8 should always be supported! E?=" + e.getMessage());
    		throw new RuntimeException("URLEncoder.encode() failed for " + s);
    	}
    }    
    
	
}
