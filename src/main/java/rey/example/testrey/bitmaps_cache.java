/*
 * Preloads the images for the next item of a display sequence into shared static slots, so that
 * they can be drawn without decoding them at show time. set_cache records which sequence entry to
 * load and starts one getcacheThread, and the insidecache flag keeps a second load from starting
 * while one is pending. The thread calls get_cache, which fills either the single bitmap bmp_rtp
 * (picture mode) or the five zone slots bmps, ids and screen_no, based on the template and zone
 * type codes of that entry. Callers then use the cache_available methods to test whether a slot
 * holds the image for a given id and zone type before using it. Every field is static, so all
 * instances share one cache, and constructing an instance resets it.
 */
package rey.example.testrey;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;

/* This is a Drawable cache used by Display class. To Optimize speed in the screen. */

public class bitmaps_cache {
	/**
	 * Slot 0 receives the logo image and slot 1 the image for sec.pantalla. Slots 2 to 4 receive
	 * the images for pantalla2 to pantalla4. A null entry means nothing usable is loaded for that
	 * zone.
	 */
	public static Drawable bmps[];							//<<<==== Cached images, one per screen zone.
	/**
	 * ids[i] holds the content id, or the energy or GCOP board index, that was loaded into
	 * bmps[i]. screen_no[i] holds the zone type code it was loaded for. In both arrays 0 marks an
	 * empty slot. The shown loader only ever sets screen_no[0] to 0, and the logo check does not
	 * read it.
	 */
	public static int ids[],screen_no[];
	/**
	 * Holds one decoded picture for picture mode or for a type 13 main zone, keyed by id_rtp
	 * rather than by a zone slot.
	 */
	public static Bitmap bmp_rtp;
	/**
	 * Cleared at the start of each get_cache pass and set again only when a pass completes. All
	 * three lookup methods report a miss while it is false, so callers never use slots that are
	 * half updated.
	 */
	public static boolean cache_available=false;
	/**
	 * Index into ParseActivity.secunciaslist of the entry to preload. set_cache writes it before
	 * starting the loader thread.
	 */
	public static int secnumber=0;
	/**
	 * Index into Display.pictureslist of the picture held in bmp_rtp. 0 is also the reset value,
	 * so only the non-null check on bmp_rtp tells a real picture 0 apart from an empty cache.
	 */
	public static int id_rtp=0;
	/**
	 * True from the moment set_cache accepts a request until the loader thread finishes its run.
	 * While it is true, further set_cache calls are ignored.
	 */
	public static boolean insidecache=false;
	/**
	 * The loader thread most recently started. The shown code only assigns it.
	 */
	private static Thread getcache = null;
	
	/**
	 * Resets every shared static field, so creating a second instance throws away whatever an
	 * earlier one had cached. The arrays have length 5 to match zone indices 0 to 4.
	 */
	public bitmaps_cache(){
		cache_available=false;
		bmp_rtp=null;
		bmps = new Drawable[5];
		ids =  new int[5];
		screen_no =  new int[5];
		for (int i=0;i<5;i++) {
			bmps[i]=null;
			ids[i]=0;
			screen_no[i]=0;
		}
	}
	
	/**
	 * Returns true only when a load pass has finished, the slot's id and zone type both match, and
	 * the slot holds a drawable. Example: after client content 42 was loaded into zone 2 with
	 * pantalla2 == 2, cache_available(2, 42, 2) is true, but cache_available(2, 42, 1) is false
	 * because type 1 stands for an energy board.
	 */
	public boolean cache_available(int num_zone, int id,int sc){
		boolean rett=false;
		try {
			if (cache_available==true && ids[num_zone]==id && screen_no[num_zone]==sc) {
				if (bmps[num_zone] != null) rett =true;
			}
		} catch (RuntimeException ex) {
			// An out-of-range zone index, or arrays that are still null because no instance was
			// ever constructed, ends up here and is reported as a miss.
			rett = false;
		}
		return rett;
	}
	
	/**
	 * Checks only the id and drawable in slot 0. The zone type is not compared because the loader
	 * never records one for the logo.
	 */
	public boolean cache_available_logo(int id){
		boolean rett=false;
		try {
			if (cache_available==true && ids[0]==id) {
				if (bmps[0] != null) rett =true;
			}
		} catch (RuntimeException ex) {
			rett = false;
		}
		return rett;
	}
	
	/**
	 * Compares against the picture index in id_rtp instead of a zone slot, so it answers only for
	 * bmp_rtp.
	 */
	public boolean cache_available_rtp(int id){
		try {
			if (cache_available==true && id_rtp==id) {
				if (bmp_rtp != null) return true;
			}
		} catch (RuntimeException ex) {
			return false;
		}
		return false;
	}
	
	/**
	 * Starts a load in the background and returns at once. If a load is already pending, the call
	 * is dropped together with its secno, and that entry is not preloaded. The flag is set before
	 * the thread starts, and the thread clears it when done.
	 */
	public void set_cache(int secno){
		try {
			if (insidecache==false){
				insidecache=true;
				secnumber=secno;
				getcache = new getcacheThread();
				getcache.start();
			}
		} catch (RuntimeException ex) {
			// If creating or starting the thread throws, the flag is cleared so that later
			// requests are not blocked forever.
			insidecache=false;
		}
	}
	
	/**
	 * Runs on the loader thread. Slots that the current entry does not touch keep their earlier
	 * contents, and a later lookup can still hit them. Any Exception that escapes the inner
	 * handlers is logged and ends the pass, leaving cache_available false.
	 */
	public void get_cache(){	//Loads the cached images for the next sequence
		try {
			// The list size is read before the mode is chosen, so it is read even in picture mode,
			// where it is not used.
			int ts=ParseActivity.secunciaslist.size();
			cache_available=false;
			File imgFile ;
			String tfile="";
			// In picture mode only the next picture is decoded, into bmp_rtp, and the zone slots
			// are not touched. cache_available turns true only if that file exists and decodes
			// without a RuntimeException or an OutOfMemoryError.
			if (Display.display_pictures==true) {		//Display Pictures >> LOAD RTP ONLY
				// Resets the picture cache first, so that a skipped or failed decode leaves no
				// stale picture behind.
				bmp_rtp=null;
				id_rtp=0;
				// Picks the picture after tail_counter and skips the load when that would equal
				// head_counter. Example with 10 pictures: tail 3 and head 7 give tt = 4. Tail 9
				// and head 0 give tt = 10, which passes the head test and then wraps to 0.
				int tt = (Display.tail_counter)+1;
				if (tt != Display.head_counter)	{
					if (tt>=Display.pictureslist.length) tt=0;
					imgFile  = new File(Display.pictureslist[tt]);
					if(imgFile.exists()){
						try {
							// decodeFile returns null instead of throwing when the file cannot be
							// decoded. cache_available is still set, and the null check in
							// cache_available_rtp then reports the miss.
							bmp_rtp = BitmapFactory.decodeFile(Display.pictureslist[tt]);		
							id_rtp=tt;
							cache_available=true;
						} catch (RuntimeException | OutOfMemoryError ex) {
							bmp_rtp=null;
							id_rtp=0;
						}
					}					
				}
			} else {
			//*** Logo zone image of the next content in the sequence
			if (ts>0 && secnumber<ts) {
				// Content id of the logo image. 0 means this entry has no logo to load, and slot 0
				// is then left as it is.
				int idbmp=0;
				ParseActivity.Secuencias sec = ParseActivity.secunciaslist.get(secnumber);
				// Which zone supplies the logo depends on the template. Template 5 uses zone 2,
				// templates 6, 10 and 2 use zone 4, and template 8 uses zone 5, each only when
				// that zone's type is 2 and its id is positive. Example: template 8 with pantalla5
				// == 2 and id_ann5 == 17 gives idbmp = 17.
				if(sec.plantilla==5){
					if (sec.pantalla2==2 && sec.id_ann2>0){idbmp=sec.id_ann2;}
				} else if(sec.plantilla==6 || sec.plantilla==10 || sec.plantilla ==2 ){
					if (sec.pantalla4==2 && sec.id_ann4>0) {idbmp=sec.id_ann4;}
				} else if(sec.plantilla==8){
					if (sec.pantalla5==2 && sec.id_ann5>0) {idbmp=sec.id_ann5;}	
				} 
				// Skips the decode when the same logo id is already in slot 0, so the logo is not
				// reloaded for every entry that repeats it.
				if (idbmp>0 && idbmp!=ids[0]){
					// Maps a content id to its position in ParseActivity.screenlist. A negative
					// result means the content is unknown, and the slot is cleared.
					int nc=Display.client_index(idbmp);
					if (nc>=0){
						ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
						// GIF contents are not cached here. The else branch empties the slot, so a
						// lookup misses.
						if (tmpSC.gif_file==false) {
							tfile=tmpSC.file_img;
							imgFile = new File(tfile);
							if (imgFile.exists()) {
								try {
									// createFromPath returns null for a file it cannot decode.
									// ids[0] is still set in that case, and the non-null check in
									// cache_available_logo turns it into a miss.
									bmps[0] = Drawable.createFromPath(imgFile.toString());
									ids[0]=idbmp;
								} catch (OutOfMemoryError ex) {
									bmps[0] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									// Only the memory error path logs the file and resets the zone
									// type. The RuntimeException path below clears just the
									// drawable and the id.
									screen_no[0]=0;
									ids[0]=0;
								} catch (RuntimeException e) {
									bmps[0] = null;
									ids[0]=0;
								}
							}
						}  else {bmps[0] =null; ids[0]=0;}
					}	else {bmps[0] =null; ids[0]=0;}
				}
				// Template 2 loads zone 2 from pantalla2, where type 1 is an energy board, type 9
				// a GCOP board and type 2 a client image. Zone 3 accepts client images only. Any
				// other type code leaves the slot unchanged.
				if (sec.plantilla==2) {
					if (sec.pantalla2==1) {
						// Board slots store the board index rather than a content id, so lookups
						// for board zones must pass energyindex2 or gcopindex2.
						int nc=Display.energy_index(sec.energyindex2);
						if (nc>=0){
							ParseActivity.Energyboard energy = ParseActivity.energylist.get(nc);
							// Board files are resolved against the board directory, while client
							// images carry a full path in file_img.
							imgFile  = new File(ParseActivity.energydir,energy.file_board);
							if(imgFile.exists()){
								try {
									bmps[2] = Drawable.createFromPath(imgFile.toString());
									// Recording the type code means that energy index 3 and client
									// content id 3 never match each other in a lookup.
									screen_no[2]=sec.pantalla2;
									ids[2]=sec.energyindex2;
								} catch (OutOfMemoryError ex) {
									bmps[2] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[2]=0;
									ids[2]=0;
								} catch (RuntimeException e){
									bmps[2] = null;
									ids[2]=0;
								}
							} else {bmps[2] =null; ids[2]=0;}
						}	else {bmps[2] =null; ids[2]=0;}
					} else if (sec.pantalla2==9) {
						int nc=Display.gcop_index(sec.gcopindex2);
						if (nc>=0){
							ParseActivity.GCOPboard gcop = ParseActivity.gcoplist.get(nc);
							imgFile  = new File(ParseActivity.gcopdir,gcop.file_board);
							if(imgFile.exists()){
								try {
									bmps[2] = Drawable.createFromPath(imgFile.toString());
									screen_no[2]=sec.pantalla2;
									ids[2]=sec.gcopindex2;
								} catch (OutOfMemoryError ex) {
									bmps[2] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[2]=0;
									ids[2]=0;
								} catch (RuntimeException ex){
									bmps[2] = null;
									ids[2]=0;
								}
							} else {bmps[2] =null; ids[2]=0;}
						} else {bmps[2] =null; ids[2]=0;}				
					} else if (sec.pantalla2==2) {
						int nc=Display.client_index(sec.id_ann2);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[2] = Drawable.createFromPath(imgFile.toString());
										screen_no[2]=sec.pantalla2;
										ids[2]=sec.id_ann2;
									} catch (OutOfMemoryError ex) {
										bmps[2] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[2]=0;
										ids[2]=0;
									} catch (RuntimeException ex) {
										bmps[2] = null;
										ids[2]=0;
									}
								} else {bmps[2] =null; ids[2]=0;}
							}  else {bmps[2] =null; ids[2]=0;}
						}	else {bmps[2] =null; ids[2]=0;}
					}
					// In template 2, zone 3 handles client images only. A board type there leaves
					// slot 3 as it was.
					if (sec.pantalla3==2) {
						int nc=Display.client_index(sec.id_ann3);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[3] = Drawable.createFromPath(imgFile.toString());
										screen_no[3]=sec.pantalla3;
										ids[3]=sec.id_ann3;
									} catch (OutOfMemoryError ex) {
										bmps[3] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[3]=0;
										ids[3]=0;
									} catch (RuntimeException ex) {
										bmps[3] = null;
										ids[3]=0;
									}
								} else {bmps[3] =null; ids[3]=0;}
							}  else {bmps[3] =null; ids[3]=0;}
						}	else {bmps[3] =null; ids[3]=0;}
					}					
				} else if (sec.plantilla==6 || sec.plantilla==11 || sec.plantilla ==3 ){
					if (sec.pantalla2==2) {
						int nc=Display.client_index(sec.id_ann2);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[2] = Drawable.createFromPath(imgFile.toString());
										screen_no[2]=sec.pantalla2;
										ids[2]=sec.id_ann2;
									} catch (OutOfMemoryError ex) {
										bmps[2] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[2]=0;
										ids[2]=0;
									} catch (RuntimeException ex) {
										bmps[2] = null;
										ids[2]=0;
									}
								} else {bmps[2] =null; ids[2]=0;}
							} else {bmps[2] = null; ids[2]=0;}
						} else {bmps[2] = null; ids[2]=0;}
					}
					if (sec.pantalla3==2) {
						int nc=Display.client_index(sec.id_ann3);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[3] = Drawable.createFromPath(imgFile.toString());
										screen_no[3]=sec.pantalla3;
										ids[3]=sec.id_ann3;
									} catch (OutOfMemoryError ex) {
										bmps[3] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[3]=0;
										ids[3]=0;
									} catch (RuntimeException ex) {
										bmps[3] = null;
										ids[3]=0;
									}
								} else {bmps[3] =null; ids[3]=0;}
							}  else {bmps[3] =null; ids[3]=0;}
						}	else {bmps[3] =null; ids[3]=0;}
					}
				} else if (sec.plantilla==7 || sec.plantilla ==8 ){
					// Templates 7 and 8 have three extra zones, and zones 2, 3 and 4 each accept
					// an energy board, a GCOP board or a client image.
					if (sec.pantalla2==1) {
						int nc=Display.energy_index(sec.energyindex2);
						if (nc>=0){
							ParseActivity.Energyboard energy = ParseActivity.energylist.get(nc);
							imgFile  = new File(ParseActivity.energydir,energy.file_board);
							if(imgFile.exists()){
								try {
									bmps[2] = Drawable.createFromPath(imgFile.toString());
									screen_no[2]=sec.pantalla2;
									ids[2]=sec.energyindex2;
								} catch (OutOfMemoryError ex) {
									bmps[2] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[2]=0;
									ids[2]=0;
								} catch (RuntimeException e){
									bmps[2] = null;
									ids[2]=0;
								}
							} else {bmps[2] =null; ids[2]=0;}
						}	else {bmps[2] =null; ids[2]=0;}
					} else if (sec.pantalla2==9) {
						int nc=Display.gcop_index(sec.gcopindex2);
						if (nc>=0){
							ParseActivity.GCOPboard gcop = ParseActivity.gcoplist.get(nc);
							imgFile  = new File(ParseActivity.gcopdir,gcop.file_board);
							if(imgFile.exists()){
								try {
									bmps[2] = Drawable.createFromPath(imgFile.toString());
									screen_no[2]=sec.pantalla2;
									ids[2]=sec.gcopindex2;
								} catch (OutOfMemoryError ex) {
									bmps[2] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[2]=0;
									ids[2]=0;
								} catch (RuntimeException ex){
									bmps[2] = null;
									ids[2]=0;
								}
							} else {bmps[2] =null; ids[2]=0;}
						} else {bmps[2] =null; ids[2]=0;}				
					} else if (sec.pantalla2==2) {
						int nc=Display.client_index(sec.id_ann2);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[2] = Drawable.createFromPath(imgFile.toString());
										screen_no[2]=sec.pantalla2;
										ids[2]=sec.id_ann2;
									} catch (OutOfMemoryError ex) {
										bmps[2] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[2]=0;
										ids[2]=0;
									} catch (RuntimeException ex) {
										bmps[2] = null;
										ids[2]=0;
									}
								} else {bmps[2] =null; ids[2]=0;}
							}  else {bmps[2] =null; ids[2]=0;}
						}	else {bmps[2] =null; ids[2]=0;}
					}
					if (sec.pantalla3==1) {
						int nc=Display.energy_index(sec.energyindex3);
						if (nc>=0){
							ParseActivity.Energyboard energy = ParseActivity.energylist.get(nc);
							imgFile  = new File(ParseActivity.energydir,energy.file_board);
							if(imgFile.exists()){
								try {
									bmps[3] = Drawable.createFromPath(imgFile.toString());
									screen_no[3]=sec.pantalla3;
									ids[3]=sec.energyindex3;
								} catch (OutOfMemoryError ex) {
									bmps[3] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[3]=0;
									ids[3]=0;
								} catch (RuntimeException ex){
									bmps[3] = null;
									ids[3]=0;
								}
							} else {bmps[3] = null; ids[3]=0;}
						} else {bmps[3] = null; ids[3]=0;}
					} else if (sec.pantalla3==9) {
						int nc=Display.gcop_index(sec.gcopindex3);
						if (nc>=0){
							ParseActivity.GCOPboard gcop = ParseActivity.gcoplist.get(nc);
							imgFile  = new File(ParseActivity.gcopdir,gcop.file_board);
							if(imgFile.exists()){
								try {
									bmps[3] = Drawable.createFromPath(imgFile.toString());
									screen_no[3]=sec.pantalla3;
									ids[3]=sec.gcopindex3;
								} catch (OutOfMemoryError ex) {
									bmps[3] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[3]=0;
									ids[3]=0;
								} catch (RuntimeException ex){
									bmps[3] = null;
									ids[3]=0;
								}
							} else {bmps[3] = null; ids[3]=0;}
						} else {bmps[3] = null; ids[3]=0;}
					} else if (sec.pantalla3==2) {
						// This slot is emptied before the lookup instead of in else branches, so
						// an unknown id, a GIF or a missing file all leave it empty. The
						// RuntimeException handler below only nulls the drawable, since ids[3] is
						// already 0 from this step unless the load succeeded.
						bmps[3] = null; ids[3]=0;
						int nc=Display.client_index(sec.id_ann3);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[3] = Drawable.createFromPath(imgFile.toString());
										screen_no[3]=sec.pantalla3;
										ids[3]=sec.id_ann3;
									} catch (OutOfMemoryError ex) {
										bmps[3] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[3]=0;
										ids[3]=0;
									} catch (RuntimeException ex) {
										bmps[3] = null;
									}
								}
							}
						}
					}
					if (sec.pantalla4==1) {
						// Zone 4 follows the same clear-first pattern as zone 3 above, for each of
						// the three content types.
						bmps[4] = null; ids[4]=0;
						int nc=Display.energy_index(sec.energyindex4);
						if (nc>=0){
							ParseActivity.Energyboard energy = ParseActivity.energylist.get(nc);
							imgFile  = new File(ParseActivity.energydir,energy.file_board);
							if(imgFile.exists()){
								try {
									bmps[4] = Drawable.createFromPath(imgFile.toString());
									screen_no[4]=sec.pantalla4;
									ids[4]=sec.energyindex4;
								} catch (OutOfMemoryError ex) {
									bmps[4] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[4]=0;
									ids[4]=0;
								} catch (RuntimeException ex){
									bmps[4] = null;
								}
							}
						}
					} else if (sec.pantalla4==9) {
						bmps[4] = null; ids[4]=0;
						int nc=Display.gcop_index(sec.gcopindex4);
						if (nc>=0){
							ParseActivity.GCOPboard gcop = ParseActivity.gcoplist.get(nc);
							imgFile  = new File(ParseActivity.gcopdir,gcop.file_board);
							if(imgFile.exists()){
								try {
									bmps[4] = Drawable.createFromPath(imgFile.toString());
									screen_no[4]=sec.pantalla4;
									ids[4]=sec.gcopindex4;
								} catch (OutOfMemoryError ex) {
									bmps[4] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[4]=0;
									ids[4]=0;
								} catch (RuntimeException ex){
									bmps[4] = null;
								}
							}
						}
					} else if (sec.pantalla4==2) {
						bmps[4] = null; ids[4]=0;
						int nc=Display.client_index(sec.id_ann4);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[4] = Drawable.createFromPath(imgFile.toString());
										screen_no[4]=sec.pantalla4;
										ids[4]=sec.id_ann4;
									} catch (OutOfMemoryError ex) {
										bmps[4] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[4]=0;
										ids[4]=0;
									} catch (RuntimeException ex) {
										bmps[4] = null;
									}
								}
							}
						}
					}
				} else if (sec.plantilla==12){
					// Template 12 loads a client image into zone 2 only.
					if (sec.pantalla2==2) {
						int nc=Display.client_index(sec.id_ann2);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[2] = Drawable.createFromPath(imgFile.toString());
										screen_no[2]=sec.pantalla2;
										ids[2]=sec.id_ann2;
									} catch (OutOfMemoryError ex) {
										bmps[2] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[2]=0;
										ids[2]=0;
									} catch (RuntimeException ex) {
										bmps[2] = null;
										ids[2]=0;
									}
								} else {bmps[2] = null; ids[2]=0;}
							} else {bmps[2] =null; ids[2]=0;}
						}	else {bmps[2] =null; ids[2]=0;}
					}	
				} else if (sec.plantilla==9 || sec.plantilla==10){
			        // Templates 9 and 10 accept all three content types in zones 2 and 3, with no
			        // zone 4. Template 10 has already taken its logo from pantalla4 above.
			        if (sec.pantalla2==1) {
						int nc=Display.energy_index(sec.energyindex2);
						if (nc>=0){
							ParseActivity.Energyboard energy = ParseActivity.energylist.get(nc);
							imgFile  = new File(ParseActivity.energydir,energy.file_board);
							if(imgFile.exists()){
								try {
									bmps[2] = Drawable.createFromPath(imgFile.toString());
									screen_no[2]=sec.pantalla2;
									ids[2]=sec.energyindex2;
								} catch (OutOfMemoryError ex) {
									bmps[2] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[2]=0;
									ids[2]=0;
								} catch (RuntimeException ex){
									bmps[2] = null;
									ids[2]=0;
								}
							} else {bmps[2]=null; ids[2]=0;}
						}else {bmps[2]=null; ids[2]=0;}
					} else if (sec.pantalla2==9) {
						int nc=Display.gcop_index(sec.gcopindex2);
						if (nc>=0){
							ParseActivity.GCOPboard gcop = ParseActivity.gcoplist.get(nc);
							imgFile  = new File(ParseActivity.gcopdir,gcop.file_board);
							if(imgFile.exists()){
								try {
									bmps[2] = Drawable.createFromPath(imgFile.toString());
									screen_no[2]=sec.pantalla2;
									ids[2]=sec.gcopindex2;
								} catch (OutOfMemoryError ex) {
									bmps[2] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[2]=0;
									ids[2]=0;
								} catch (RuntimeException ex){
									bmps[2] = null;
									ids[2]=0;
								}
							} else {bmps[2] = null; ids[2]=0;}
						} else {bmps[2] = null; ids[2]=0;}				
					} else if (sec.pantalla2==2) {
						int nc=Display.client_index(sec.id_ann2);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[2] = Drawable.createFromPath(imgFile.toString());
										screen_no[2]=sec.pantalla2;
										ids[2]=sec.id_ann2;
									} catch (OutOfMemoryError ex) {
										bmps[2] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[2]=0;
										ids[2]=0;
									} catch (RuntimeException ex) {
										bmps[2] = null;
										ids[2]=0;
									}
								} else {bmps[2] = null; ids[2]=0;}
							}  else {bmps[2] = null; ids[2]=0;}
						}	else {bmps[2] = null; ids[2]=0;}
					}	
					if (sec.pantalla3==1) {
						int nc=Display.energy_index(sec.energyindex3);
						if (nc>=0){
							ParseActivity.Energyboard energy = ParseActivity.energylist.get(nc);
							imgFile  = new File(ParseActivity.energydir,energy.file_board);
							if(imgFile.exists()){
								try {
									bmps[3] = Drawable.createFromPath(imgFile.toString());
									screen_no[3]=sec.pantalla3;
									ids[3]=sec.energyindex3;
								} catch (OutOfMemoryError ex) {
									bmps[3] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[3]=0;
									ids[3]=0;
								} catch (RuntimeException ex){
									bmps[3] = null;
									ids[3]=0;
								}
							} else {bmps[3] = null; ids[3]=0;}
						} else {bmps[3] = null; ids[3]=0;}
					} else if (sec.pantalla3==9) {
						int nc=Display.gcop_index(sec.gcopindex3);
						if (nc>=0){
							ParseActivity.GCOPboard gcop = ParseActivity.gcoplist.get(nc);
							imgFile  = new File(ParseActivity.gcopdir,gcop.file_board);
							if(imgFile.exists()){
								try {
									bmps[3] = Drawable.createFromPath(imgFile.toString());
									screen_no[3]=sec.pantalla3;
									ids[3]=sec.gcopindex3;
								} catch (OutOfMemoryError ex) {
									bmps[3] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[3]=0;
									ids[3]=0;
								} catch (RuntimeException ex){
									bmps[3] = null;
									ids[3]=0;
								}
							} else {bmps[3] = null; ids[3]=0;}
						} else {bmps[3] = null; ids[3]=0;}
					} else if (sec.pantalla3==2) {
						bmps[3] = null; ids[3]=0;
						int nc=Display.client_index(sec.id_ann3);
						if (nc>=0){
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							if (tmpSC.gif_file==false) {
								tfile=tmpSC.file_img;
								imgFile = new File(tfile);
								if (imgFile.exists()) {
									try {
										bmps[3] = Drawable.createFromPath(imgFile.toString());
										screen_no[3]=sec.pantalla3;
										ids[3]=sec.id_ann3;
									} catch (OutOfMemoryError ex) {
										bmps[3] = null;
										ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
										screen_no[3]=0;
										ids[3]=0;
									} catch (RuntimeException ex) {
										bmps[3] = null;
									}
								}
							}
						}
					}
				}
			// The main zone goes to slot 1 whatever the template, after the template-specific
			// zones. Types 1, 9, 2, 7 and 8 fill slot 1 and type 13 fills bmp_rtp. Any other type
			// code leaves both untouched.
			if (sec.pantalla==1){
				bmps[1] = null; ids[1]=0;
				int nc=Display.energy_index(sec.energyindex);
				if (nc>=0){
					ParseActivity.Energyboard energy = ParseActivity.energylist.get(nc);
					imgFile  = new File(ParseActivity.energydir,energy.file_board);
					if(imgFile.exists()){
						try {
							bmps[1] = Drawable.createFromPath(imgFile.toString());
							screen_no[1]=sec.pantalla;
							ids[1]=sec.energyindex;
						} catch (OutOfMemoryError ex) {
							bmps[1] = null;
							ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
							screen_no[1]=0;
							ids[1]=0;
						} catch (RuntimeException ex){
							bmps[1] = null;
						}
					}
				}
			}  else if (sec.pantalla==9) {
				bmps[1] = null; ids[1]=0;
				int nc=Display.gcop_index(sec.gcopindex);
				if (nc>=0){
					ParseActivity.GCOPboard gcop = ParseActivity.gcoplist.get(nc);
					imgFile  = new File(ParseActivity.gcopdir,gcop.file_board);
					if(imgFile.exists()){
						try {
							bmps[1] = Drawable.createFromPath(imgFile.toString());
							screen_no[1]=sec.pantalla;
							ids[1]=sec.gcopindex;
						} catch (OutOfMemoryError ex) {
							bmps[1] = null;
							ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
							screen_no[1]=0;
							ids[1]=0;
						} catch (RuntimeException ex){
							bmps[1] = null;
						}
					}
				}
			} else if (sec.pantalla==2) {
				bmps[1] = null; ids[1]=0;
				int nc=Display.client_index(sec.id_ann);
				if (nc>=0){
					ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
					if (tmpSC.gif_file==false) {
						tfile=tmpSC.file_img;
						imgFile = new File(tfile);
						// For the main zone a client image must also be longer than 10 bytes, so
						// empty or truncated files are skipped. This is the only branch that logs
						// a RuntimeException.
						if (imgFile.exists() && imgFile.length()>10) {
							try {
								bmps[1] = Drawable.createFromPath(imgFile.toString());
								screen_no[1]=sec.pantalla;
								ids[1]=sec.id_ann;
							} catch (OutOfMemoryError ex) {
								bmps[1] = null;
								ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
								screen_no[1]=0;
								ids[1]=0;
							} catch (RuntimeException ex) {
								bmps[1] = null;
								ParseActivity.writelog("Error Drawing Cache:"+imgFile.toString());
								screen_no[1]=0;
								ids[1]=0;
							}
						}
					}
				}
			} else if (sec.pantalla==7) {
				// Type 7 looks up a menu entry and caches the client image named by its id_img.
				// There is no GIF check here. A menu with id_img <= 0 leaves slot 1 with its
				// earlier contents.
				int nm=Display.menu_index(sec.id_ann);
				if (nm>=0){
					ParseActivity.MenuContent tmpMN = ParseActivity.menulist.get(nm);
					if (tmpMN.id_img>0) {
						bmps[1] = null; ids[1]=0;
						int nc=Display.client_index(tmpMN.id_img);
						if (nc>=0) {
							ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(nc);
							tfile=tmpSC.file_img;
							imgFile  = new File(tfile);
							if(imgFile.exists()){
								try {
									bmps[1] = Drawable.createFromPath(imgFile.toString());
									screen_no[1]=sec.pantalla;
									ids[1]=tmpMN.id_img;	
								} catch (OutOfMemoryError ex) {
									bmps[1] = null;
									ParseActivity.writelog("Memory Error Drawing Cache:"+imgFile.toString());
									screen_no[1]=0;
									ids[1]=0;
								} catch (RuntimeException ex){
									bmps[1] = null;
								}
							}
						}
					} 
				} 
			} else if (sec.pantalla==8) {
				// Type 8 is used only when the content has a web page. It tries the image of
				// content id_stream first and falls back to a waiting image. found becomes true
				// only when the stream's image file exists.
				boolean found=false;
				int ncx=Display.client_index(sec.id_ann);
				if (ncx>=0) {
					ParseActivity.ScreenContent tmpSC = ParseActivity.screenlist.get(ncx);
					// "".equals(null) is false, so a null webtv_page also passes this test.
					if (!"".equals(tmpSC.webtv_page)) {
						if (sec.id_stream>0) {
							try {
								int nc=Display.client_index(sec.id_stream);
								if (nc>=0) {
									bmps[1] = null; ids[1]=0;
									tmpSC = ParseActivity.screenlist.get(nc);
									imgFile  = new File(tmpSC.file_img);
									if(imgFile.exists()){
										bmps[1] = Drawable.createFromPath(imgFile.toString());
										screen_no[1]=sec.pantalla;
										ids[1]=sec.id_stream;
										found=true;
		                            }
								}
							} catch (Exception e) {found=false;}
						}
						if (found==false){
							try {
								// The fallback is stored under sec.id_stream, so a lookup by the
								// stream id also hits this placeholder. With id_stream 0, the id
								// stored is 0.
								imgFile  = new File(ParseActivity.sdCard.getAbsolutePath()+"/"+ParseActivity.GMHD+"/streamwait.jpg");
								if(imgFile.exists()){
			 	                	bmps[1] = Drawable.createFromPath(imgFile.toString());
			 	                	screen_no[1]=sec.pantalla;
			 	                	ids[1]=sec.id_stream;
			                    }
							} catch (OutOfMemoryError ex) {
								bmps[1] = null;
								screen_no[1]=0;
								ids[1]=0;
							} catch (Exception e){
								bmps[1] = null;
							}
						}
					}
				}
			} else if (sec.pantalla==13) {
				// Type 13 decodes a picture into bmp_rtp, scanning for pictures first if none are
				// known yet. The index is head_counter wrapped to 0 past the end of the list, or
				// forced to 0 when sec.varnum exceeds the list length. Example with 5 pictures:
				// head 2 gives 2, head 5 gives 0, and varnum 8 gives 0.
				if (Display.exist_pictures==false) Display.check_pictures();
				if (Display.exist_pictures==true) {
					bmp_rtp=null;
					id_rtp=0;
					int tt;
					if (Display.head_counter==0) tt=0; else {
						tt = (Display.head_counter) ;
						if (tt>=Display.pictureslist.length) tt=0;
					}
					if (sec.varnum>Display.pictureslist.length) tt=0;
					imgFile  = new File(Display.pictureslist[tt]);
					if(imgFile.exists()){
						try {
							bmp_rtp = BitmapFactory.decodeFile(Display.pictureslist[tt]);
							id_rtp=tt;				
						} catch (RuntimeException | OutOfMemoryError ex) {
							bmp_rtp=null;
							id_rtp=0;
						}
					}
				}
			} 
			// Set once the entry has been processed, even when single slots failed. Those slots
			// hold null or 0 and miss at lookup. It is not reached when the list is empty or
			// secnumber is out of range, so cache_available then stays false.
			cache_available=true;
		}
			}
		} catch (Exception e){ParseActivity.writelog("Error in Thread Get Cache");}
	}
	
	/**
	 * Inner, non-static class, so run can call the instance method get_cache. It skips the load
	 * while Display.updating is true, and in that case the requested entry is not preloaded.
	 */
	public class getcacheThread extends Thread {
		@Override
		public void run(){
			try {
				// The flag is cleared before the early return so that a later set_cache call can
				// still start a load.
				if (Display.updating) {insidecache=false;return;}
				get_cache();
			} catch (RuntimeException e){ParseActivity.writelog("Error in Thread Cache");}
			// Reached after a normal load and after a logged RuntimeException, releasing set_cache
			// for the next request.
			insidecache=false;
		}
	}
	

}
