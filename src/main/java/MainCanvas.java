/*
 * Runs a side-scrolling rescue game on a canvas whose 120 by 120 logical area is drawn at double
 * size, centred on the screen. run() first loads every image and sound from packed resource
 * streams while paint() shows a progress bar. It then ticks about every 100 ms: it takes the keys
 * that keyPressed and keyReleased gathered, starts any queued sound, and advances the scene held
 * in main_state. paint() draws that scene from the same static fields, and commandAction only sets
 * flags that the next tick acts on. stage_set() rebuilds the terrain, object, avalanche and
 * follower arrays for a stage from the course resource, and x_to_h() turns them into ground
 * heights. load() and save() keep progress, settings and the top-five ranking in one record-store
 * record, with the same field order in both.
 */
import com.kddi.media.MediaEventListener;
import com.kddi.media.MediaPlayerBox;
import com.kddi.media.MediaResource;
import com.kddi.system.PhoneSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the soft-key listener, the media event listener and the game thread's
 * Runnable. Nearly all game state is static and is shared between the tick loop in run(), paint()
 * and the key callbacks.
 */
class MainCanvas extends Canvas implements CommandListener, MediaEventListener, Runnable {

	// キー定義
	static final int KEY_0        = 0x00001;
	/**
	 * Each key owns one bit, so several held keys combine in one int. Digits, * and # use bits 0
	 * to 11, and the direction, select and soft keys use bits 16 to 22.
	 */
	static final int KEY_1        = 0x00002;
	static final int KEY_2        = 0x00004;
	static final int KEY_3        = 0x00008;
	static final int KEY_4        = 0x00010;
	static final int KEY_5        = 0x00020;
	static final int KEY_6        = 0x00040;
	static final int KEY_7        = 0x00080;
	static final int KEY_8        = 0x00100;
	static final int KEY_9        = 0x00200;
	static final int KEY_ASTERISC = 0x00400;
	static final int KEY_POUND_NO    = 0x00800;
	static final int KEY_LEFT     = 0x10000;
	static final int KEY_UP       = 0x20000;
	static final int KEY_RIGHT    = 0x40000;
	static final int KEY_DOWN     = 0x80000;
	static final int KEY_SELECT   = 0x100000;
	static final int KEY_SOFT1    = 0x200000;
	static final int KEY_SOFT2    = 0x400000;

	static final int NUM_KEYSTATE = 32;
  
	/**
	 * main_state holds one of these values, and both run() and paint() branch on it. SCENE_EXIT
	 * makes run() return and so ends the game thread.
	 */
	static final byte SCENE_INITIALIZE  = 0;
	static final byte SCENE_TITLE       = 1;
	static final byte SCENE_PROLOGUE    = 2;
	static final byte SCENE_MAIN        = 3;
	static final byte SCENE_BAD_CLEAR   = 4;
	static final byte SCENE_GOOD_CLEAR  = 5;
	static final byte SCENE_CLEAR_SELECT= 6;
	static final byte SCENE_HINT        = 7;
	static final byte SCENE_NEW_RECORD  = 8;
	static final byte SCENE_CONTINUE    = 9;
	static final byte SCENE_GAMEOVER    =10;
	static final byte SCENE_RANKING     =11;
	static final byte SCENE_CREDIT      =12;
	static final byte SCENE_EXIT        =13;

	/**
	 * The vehicle number times three selects a row of speed_max and vehicle_data. The row holds
	 * separate values for flat, downhill and uphill ground, indexed by angle_f.
	 */
	static final int V_NONE   = 0;
	static final int V_BOX    = 1;
	static final int V_SKI    = 2;
	static final int V_MOBILE = 3;

	/**
	 * These codes fill the first slot of each five-int record in trap_data. The shown code handles
	 * 0 as rocks, 1 as lodges, 2 and 3 as the kobu and oka bumps, 4 to 7 as people to rescue, 8 to
	 * 10 as vehicles and 11 as crevasses.
	 */
	static final int OB_CRAG        = 0;
	static final int OB_LODGE       = 1;
	static final int OB_HUMP        = 2;
	static final int OB_CANYON      = 3;
	static final int OB_HILL        = 4;

	static final int OB_SNOWSLIDE	= 5;

	/**
	 * The player state is also used as an image offset, as in img[70 + state] for the box vehicle,
	 * so each value picks a sprite frame.
	 */
	static final int ST_NORMAL      = 0;
	static final int ST_JUMP	= 1;
	static final int ST_LANDING	= 2;
	static final int ST_BANZAI      = 3;
	static final int ST_WALK	= 4;

	static final int ST_UP		= 3;
	static final int ST_DOWN	= 4;

	/**
	 * parent and display are set by the constructor. commandAction uses parent to shut the
	 * application down.
	 */
	static NADArangerQVGA parent;
	static Display display;
	static final String copylight = "(C)Snowcrest";
	static final String rsname = "Profire@NADArangerQVGA";
	/**
	 * These are the loading progress counters. run() sets total to the number of image and sound
	 * chunks and counts now up as each one loads, and paint() draws the bar from the ratio.
	 */
	static int total = 1;	static int now = 0;
	Command exitCommand;
	Command titleCommand;
	Command soundOnCommand;
	Command soundOffCommand;
	Command pauseCommand;
	Command restartCommand;

	Command nullCommand;

	/**
	 * While this is false, the tick loop in run() only yields, so the game freezes without the
	 * thread ending. pause() clears it and restart() sets it.
	 */
	static boolean	flag_loop = true;
	static boolean	flag_init = false;

	/**
	 * _keyBuffer holds the keys that are down now: presses set bits and releases clear them.
	 * keyBuffer gathers presses since the last tick under the canvas lock. key is the snapshot
	 * that one tick works on. During a stage the tick ORs _keyBuffer back into key, so held keys
	 * keep acting.
	 */
	static int key;
	static int keyBuffer;
	static int _keyBuffer;
	static boolean keyStates = false;

	/**
	 * Counts ticks and is reset to 0 at most scene changes. Every scene times its animation steps
	 * and accepted keys against it.
	 */
	static int wait = 0;

	/**
	 * This is the pixel offset that centres the doubled 240 by 240 play area. A screen shorter
	 * than 240 pixels is clamped to 0 vertically.
	 */
	static int origin_x = 0;
	static int	       origin_y = 0;
	/**
	 * Logical size of the play area. The My* drawing helpers double every coordinate, so the area
	 * covers 240 by 240 pixels.
	 */
	static final int width = 120;
	static final int height = 120;

	static boolean repainted = true;

	static byte main_state = SCENE_INITIALIZE;
	static Font font = Font.getDefaultFont();

	/**
	 * load() clears this when the record store is empty. save() then adds a new record instead of
	 * overwriting record 1, and sets it again.
	 */
	static boolean save_found = true;

	static final int pos_tl = Graphics.TOP|Graphics.LEFT;
	static final int pos_tr = Graphics.TOP|Graphics.RIGHT;
	static final int pos_tc = Graphics.TOP|Graphics.HCENTER;
	static final int pos_cc = Graphics.VCENTER|Graphics.HCENTER;
	static final int pos_bc = Graphics.BOTTOM|Graphics.HCENTER;

	/**
	 * Filled in resource order by run(). paint() picks frames by fixed offsets, such as 12 + state
	 * + step for the player on foot and 85 plus one bit of wait for the avalanche.
	 */
	static Image [] img;
	MediaResource [] sound;
	private MediaPlayerBox player;

	boolean sound_on = true;
	/**
	 * play is the sound index requested for the current tick, or -1 for none. play2 is set from
	 * the media callback and is used only when the tick makes no request. sound_now is the last
	 * index started, and -2 means none yet.
	 */
	int  play = -1;
	int play2 = -1;
	int sound_now = -2;

	Random rand = new Random();

	/**
	 * One terrain segment is 32 units wide, matching the x >> 5 lookups in x_to_h. The same width
	 * is used for crevasses, and four segments (128 units) is the start position.
	 */
	static final int base_length = 32;

	/**
	 * World position and per-tick velocity of the player. Larger y is lower on screen, and world x
	 * grows toward the left side of the screen.
	 */
	static int  pos_x; 
	static int  pos_y; 
	static int  vx;   
	static int  vy;   
	/**
	 * The speed shown on screen. It moves 2 per tick toward vx * 4, so the readout eases instead
	 * of jumping.
	 */
	static int  _vx;  
	/**
	 * Counts ticks spent coasting downhill with no accelerate key. vx gains 1 whenever the low two
	 * bits are both set, which is every fourth tick.
	 */
	static int accel_slope;
	static int accel_key;
	/**
	 * The amount by which vx is over (positive) or under (negative) the speed cap. It is worked
	 * back toward 0 by one every third tick.
	 */
	static int slow_down; 
	static int vehicle;   
	static int state;     
	static int step;      
	/**
	 * Advances while the followers walk unlinked. RescuedStatus uses it modulo 6 to pick their
	 * walk frame.
	 */
	static int rescue_step;
	/**
	 * Position and state at the start of the tick. They are used to find crossings such as landing
	 * on a lodge roof.
	 */
	static int pos_x_b;    
	static int pos_y_b;    
	static int state_b;
	static int rescue_n;  
	/**
	 * avalanche is the world x of the avalanche front. avalanche_s indexes the speed entry of the
	 * current avalanche_data segment. While avalanche_f is set, the front runs at ava_speed plus a
	 * bonus instead.
	 */
	static int avalanche; 
	static int avalanche_s;
	static int  ava_speed; 
	static boolean avalanche_f;
	/**
	 * Cooldown after a follower is lost, during which no other follower can be lost. It counts
	 * down every tick.
	 */
	static int failure_c;
	/**
	 * Set to 1000 when a snowmobile is picked up and reduced by |vx| each tick. At zero or below
	 * the vehicle coasts to a stop.
	 */
	static int mobile_fuel;
	static int landing_slow;
	static int landing_c;  
	/**
	 * pos_lodge is the x of the lodge the player overlaps this tick, and lodge_x records that
	 * overlap. lodge_y stays true while the player stands on a lodge roof.
	 */
	static int pos_lodge;  
	static boolean lodge_x;     
	static boolean lodge_y;     
	/**
	 * Ticks left after a jump before another jump press turns the jump into ST_LANDING. This stops
	 * one held press from doing both at once.
	 */
	static int jump_c;
	/**
	 * caution_c is how long the warning icon stays up, with -1 meaning free to look ahead again.
	 * caution_t picks the icon image, or is -1 for none.
	 */
	static int caution_c;
	static int caution_t; 
	/**
	 * crevasse_c is the index in crevasse_p of the crevasse under pos_x, or -1. crevasse_f latches
	 * once the player starts falling into one.
	 */
	static int crevasse_c;
	static boolean crevasse_f; 
	/**
	 * True for stages 1 and up and false for stage 0, the title screen's self-running course. It
	 * gates the HUD, scoring, the avalanche and goal checks.
	 */
	static boolean main_f;     
	/**
	 * scroll is the target ranking entry (0 to 4), and scroll_b is the vertical offset, 120 units
	 * per entry. scroll_c is a pause countdown at each end of the automatic scroll, and scroll_f
	 * turns the automatic scroll on.
	 */
	static int scroll;     
	static int scroll_b;   
	static int scroll_c;
	static boolean scroll_f;

	static int stage_num = 0;
	/**
	 * Title menu page: 0 is the main menu, 1 is resume or new game, 2 is the training stage
	 * choice.
	 */
	static int select;              
	
	// -- ﾗﾝｷﾝｸﾞﾃﾞｰﾀ.
	static int	       renew = -1;
	/**
	 * renew is the ranking slot this run now holds, or -1. _renew is the lowest slot rank_in may
	 * shift entries down to. It starts at 4 and becomes the previous renew, so a run's own entry
	 * is replaced instead of duplicated.
	 */
	static int         _renew;

	/**
	 * The height above the ground from a kobu or oka bump under the player this tick, taking the
	 * larger where bumps overlap. _hill_h keeps the value at the moment of landing for the landing
	 * mark.
	 */
	static int hill_h;	
	static int _hill_h;

	static boolean skip_f = false;
	static boolean key_scroll = false;
	
	/**
	 * A small bob that swings between about -5 and 6, with heli_roll_f giving the direction. It
	 * shifts the frame pair at img 92 and 93 in the prologue and clear scenes.
	 */
	static int heli_roll;    
	static boolean heli_roll_f;

	/**
	 * The clear bonus chosen from the rescue percentage. On a full rescue it counts down by 100
	 * per tick while the shown score counts up.
	 */
	static int score_f;    
	/**
	 * Index into the stumble bounce table, or -1 when not stumbling. Jumps are blocked while it is
	 * above 0.
	 */
	static int stumble_c;
	/**
	 * Slope class from x_to_angle: 1 when above 10 (downhill in the direction of travel), 2 when
	 * below -10 (uphill), otherwise 0.
	 */
	static int angle_f;

	/**
	 * Set above speed 8 and cleared below 7. The one-value gap keeps the followers from flicking
	 * between linked and walking poses.
	 */
	static boolean rescued_link;
	static boolean pause_f;

	/**
	 * def_life is the life count a new run starts with. The value 99 means unlimited, because
	 * every decrement and the extra-life gain skip it.
	 */
	static int def_life;
	static int life;

	/**
	 * Counts down from 5 while a bonus or penalty text floats above the player. The value 5 also
	 * blocks dropping the vehicle on the tick a vehicle is picked up with key 8.
	 */
	static int str_bonus_c;
	static boolean str_fuel_f;

	/**
	 * Picks a four-line page of str_hint. It is set from a non-negative random value modulo the
	 * page count.
	 */
	static int hint_t;

	/**
	 * Counts ticks spent falling in a crevasse. Once it exceeds 10 the stage fails.
	 */
	static int fall_c;
	static byte next_scene;

	static boolean training_f = false;

	static String str_time;
	static String str_speed;
	static String str_rescue;

	static final String str_nadaren = "栄光のﾅﾀﾞﾚﾝｼﾞｬｰｽﾞ";
	static final String str_scroll	= "▲ｽｸﾛｰﾙ▼";
	static final String[] str_snow  = { "∴", "∵", "･" };
	static final String str_success	= "全員救助成功";
	static final String str_10000	= "+10000pt";

	static String str_score;

	static String[] str_no    = new String[5];
	static String[] str_per   = new String[15];
	static String[] str_pt    = new String[5];
	static String[] str_clear_time = new String[5];

	static final String str_load    = "出動準備中";
	static final String str_prlg3   = "救助せよ！";
	static final String str_start   = "救助開始";
	static final String str_title1  = "[1] 再開　";
	static final String str_title2  = "[2] 新任務";

	static final String str_title3  = "[1] 出動　　";

	static final String str_title7  = "[2] 練習　　";
	static final String str_title4  = "[3] 成績　　";
	static final String str_title8  = "[0] 戻る　";
	static final String str_title5  = "[#] ﾗｲﾄﾓｰﾄﾞ ";
	static final String str_title6  = "[#] ﾍﾋﾞｰﾓｰﾄﾞ";

	static final String str_training1 = "練習するｽﾃｰｼﾞを";
	static final String str_training2 = "選択して下さい";

	static String str_prlg1;
	static String str_prlg2;
	static String str_chance;

	static final String str_clear1	= "全任務完了！";
	static final String str_clear2	= "救助完了！";
	static final String str_clear3	= "救助完了？";

	static final String str_clear4	= "[1] 続行　";
	static final String str_clear5	= "[2] 中断　";
	static final String str_record	= "NEW RECORD！";
	static final String str_gameover= "GAMEOVER";
	static final String str_hint_t	= "★ヒント★";
	static final String str_hint2	= "Press Any Key";
	static final String str_failture= "救助失敗";

	static final String str_continue= "[1] 再挑戦";
	static final String str_end     = "[2] 中断　";
	static final String str_pause	= "- PAUSE -";

	static String str_fuel;
	static String str_bonus;

	/**
	 * Elapsed stage time in milliseconds. It gains a fixed 128 per tick whatever the real time
	 * between ticks.
	 */
	static long	      _now_t;
	/**
	 * The number of people (codes 4 to 7) on the course, raised to at least 1 so the percentage
	 * division never divides by zero.
	 */
	static int	      _norma;
	static int            _score;
	/**
	 * The last stage cleared in the current run. Resume starts at clear_stage + 1, and 0 means
	 * nothing to resume.
	 */
	static int	      clear_stage;
	/**
	 * Run totals of time and score that rank_in places in the ranking after each cleared stage.
	 */
	static long	      _total_t;
	static int	      _total_s;
	/**
	 * Rescue percentage for each of the 8 stages in the current run. percentage keeps the same 8
	 * values for each of the 5 ranking slots, at index (slot << 3) | stage.
	 */
	static int [] _percentage = {0,0,0,0,0,0,0,0};
	static long [] time       = {0,0,0,0,0};
	static int [] score       = {0,0,0,0,0};
	static int [] percentage  = new int[40];

	/**
	 * Which training stages are open. Stage 1 starts open, and clearing any stage opens it. Saved
	 * with the rest of the progress.
	 */
	static boolean [] training = {true, false, false, false, false, false, false, false};

	/**
	 * Set by the title soft key in commandAction and consumed at the start of the next tick, so
	 * the scene change happens on the game thread.
	 */
	static boolean TITLE_KEY = false;

	/**
	 * camera_x and camera_y are the world coordinates that map to screen origin. screen_x is the
	 * world x at the right screen edge. _pos_x and _pos_y are the player's screen position.
	 */
	static int camera_x;	
	static int camera_y;	

	static int screen_x;	
	static int	       _pos_x;	
	static int	       _pos_y;	

	static int	       _trap_x;	
	static int	       _trap_y;	
	/**
	 * Screen position of the avalanche sprite, computed only while the front is within 20 units of
	 * the visible range.
	 */
	static int	       _ava_x;		
	static int	       _ava_y;		
	/**
	 * _slope_base is the terrain segment at screen_x, and _slope_pit is screen_x's offset inside
	 * it (0 to 31). Together they place the outline segments.
	 */
	static int	       _slope_base;	
	static int	       _slope_pit; 	
	/**
	 * Ground y for each of the 120 screen columns, filled only in filled drawing mode. Column i
	 * maps to screen x width - i - 1.
	 */
	static int[] _slope;	

	/**
	 * Chooses filled graphics (true) or line graphics (false). The # key toggles it on the title
	 * menu, and it is saved.
	 */
	static boolean	draw_mode = true;	

	static int _land_x;

	/**
	 * World x of each crevasse, rounded down to a multiple of 32 in stage_set. When a course has
	 * none it holds a single -100 so the loops over it stay valid.
	 */
	static int [] crevasse_p;		

	/**
	 * Index of the first trap record not yet left behind the right screen edge. Drawing and
	 * collision scans start here.
	 */
	static int trap_offset; 		
	/**
	 * After stage_set, the ground height at each 32-unit boundary, built by summing the
	 * per-segment steps read from the course.
	 */
	static int[] stage_data;
	/**
	 * Five ints per object: type code, world x, y offset from the ground, then screen x and screen
	 * y. The last two are recomputed each tick for nearby records.
	 */
	static int[] trap_data;
	/**
	 * Four ints per follower: kind (person code minus 4), x offset, y offset and walk frame.
	 * stage_set sizes it one slot larger than the count of people.
	 */
	static int[] rescued_data;
	/**
	 * avalanche_data holds pairs of a world-x threshold and the front's speed beyond it.
	 * avalanche_data2 holds the largest allowed gap, the gap to reset to, and the catch-up speed
	 * bonus.
	 */
	static int[] avalanche_data;
	static int[] avalanche_data2;

	/**
	 * Ticks per one-unit speed gain, three values (flat, downhill, uphill) for each vehicle. On
	 * foot on flat ground, 2 means vx rises by 1 every second tick.
	 */
	static final int[] vehicle_data = { 2,  1,  2,  3, 	
	                                                     3,  1,  3,  2, 
	                                                     3,  3,  3,  5}; 

	/**
	 * Speed caps in the same layout. The ski allows 18 downhill, and the box only 1 uphill.
	 */
	static final int[] speed_max    = { 5,  6,  4,  4, 	
	                                    10,  1, 10, 18, 
	                                     6, 14, 16, 12}; 

	static final int jump_set = 10;
	/**
	 * Two values for each object code: the half-width of the x hit range at code * 2 and the
	 * half-height of the y hit range at code * 2 + 1.
	 */
	static final int[] hit_scope    = { 8,  5, 20, 20, 
					    9,  7, 14,  9, 
					    9, 13,  9, 13, 
					    9, 13,  9, 13, 
					    9,  9,  9,  9, 
					    9,  9, 16,  1}; 

	/**
	 * Height profiles over a bump's width, indexed from 0 to twice its hit half-width. kobu has 19
	 * entries for a half-width of 9, and oka has 29 for 14.
	 */
	static final int[] kobu = {1, 2, 4, 6, 8, 9, 10, 11, 11, 12,
	                   12, 11, 11, 10, 9, 6, 5, 3, 1}; 
	static final int[] oka = {
		1,2,4,6,7,8,9,10,11,12,
		13,14,15,16,17,18,17,15,13,12,
		11,10,9,8,7,6,4,2,1}; 

	/**
	 * Upward offsets of the stumbling sprite, indexed by stumble_c as it counts down.
	 */
	static final int[] stumble = {3, 5, 6, 5, 3, 1};

	/**
	 * Hint pages of four lines each; str_hint.length >> 2 gives the page count of 16 that hint_t
	 * is drawn from.
	 */
	static final String[] str_hint  = {
		"[4][5]加速", "押し続けると加速", "離しても減速ﾅｼ!", "", 
		"[6]ﾊﾞｯｸ",   "後ろに戻る",   "最後まで諦めるな!", "", 
		"[1][2][3]ｼﾞｬﾝﾌﾟ", "1回押せばｼﾞｬﾝﾌﾟ", "2回押せば急降下!", "", 
		"[7][8][9]乗り捨て", "乗り物から降りる", "役に立たない時は", "思い切って捨てろ!", 
		"[7][8][9]乗り換え", "乗物ｱｲｺﾝ上で押せ", "素早く乗り換える!", "", 
		"<岩>", "衝突すると乗物が", "無くなるぞ!", "", 
		"<ｺﾌﾞ>", "乗るとｼﾞｬﾝﾌﾟだ!", "活用せよ!", "", 
		"<ｸﾚﾊﾞｽ>", "落ちたら", "助からないぞ!", "", 
		"<ﾛｯｼﾞ>", "屋根の上に注意!", "", "", 
		"<乗り物>", "ｱｲｺﾝに触れろ", "徒歩なら乗れる!", "", 
		"<雪崩>", "背後に確実に迫る", "徐々に速くなるぞ!", "", 
		"<雪崩>", "救助者が触れると", "遭難するぞ!", "", 
		"<歩き>", "まんべんなく遅い", "早く乗物を探せ!", "", 
		"<ﾀﾞﾝﾎﾞｰﾙ>", "下りはｿｺｿｺ速いが", "登りは遅い!", "", 
		"<ｽｷｰ>", "下りが特に速い", "みのがすな!", "", 
		"<ｽﾉｰﾓｰﾋﾞﾙ>", "登りも下りも速いが", "ｼﾞｬﾝﾌﾟが苦手だ!", "ｶﾞｽ欠にも注意!"
	};

	/**
	 * Credit pages of six lines each. step selects the page and empty strings are skipped when
	 * drawing.
	 */
	static final String[] str_staff = {
		"", "", "NADAranger STAFF", "", "", "",
		"", "Producer", "", "A.Mori", "", "",
		"", "Director", "", "A.Mori", "", "",
		"", "Main Programmer", "", "B.Ueno", "", "",
		"", "Technical Adviser", "", "C.Oda", "E.Kato", "",
		"", "Art Director", "", "F.Imai", "", "",
		"", "Pixel Art", "", "F.Imai", "", "",
		"", "Sound Design", "", "Jiro Hara", "", "",
		"", "Sound Director", "", "H.Noda", "", "",
		"", "Course Design", "", "A.Mori", "B.Ueno", "",
		"", "Tool", "", "C.Oda", "", "",
		"Test Play", "", "C.Oda", "I.Ota", "J.Endo", "K.Abe",
		"Test Play", "", "L.Goto", "M.Ishii", "", "",
		"", "Special Thanks", "To", "Snowcrest All STAFF", "", "",
		"", "", "(C)2003,2004", "Snowcrest Co.,Ltd.", "", ""
	};

	/**
	 * Age in ticks of each of the six credit lines. paint uses it to pick the banner shape and
	 * text fade, and run resets it to -i so the lines start one tick apart.
	 */
	static int[] staff_c = {0, 0, 0, 0, 0, 0};

	/**
	 * Credit snowflakes as triples of x, y and a 0 to 15 phase that sets brightness. run moves
	 * them each tick.
	 */
	static int[] snow_effect = {
		20, -10, 0, 80, -16, 8, 90, -23, 4,
		40, -30, 2, 60, -41, 10, 10, -45, 0, 
		110, -50, 3, 80, -56, 7, 40, -62, 4, 
		80, -88, 11, 10, -94, 4, 100, -100, 0, 
		30, -106, 0, 70, -112, 0, 90, -118, 0, 
		40, -124, 0, 10, -130, 0
	};

	/**
	 * Sets up the doubled play area and the soft-key commands; commands are added or removed later
	 * as scenes change.
	 */
	MainCanvas (NADArangerQVGA parent) {
		this.parent  = parent;
		this.display = Display.getDisplay (parent);

		// Centres the 240-pixel area. A 240 by 320 screen gives origin_x 0 and origin_y 40.
		origin_x = (getWidth()  - (width  << 1)) >> 1;
		origin_y = (getHeight() - (height << 1)) >> 1;
		if (origin_y < 0) origin_y = 0;

		exitCommand     = new Command ("終了",   Command.SCREEN,    1);
		pauseCommand    = new Command ("ﾎﾟｰｽﾞ",Command.SCREEN,   2);
		// Shares its label with pauseCommand, since only one of the two is shown at a time,
		// swapped in commandAction.
		restartCommand  = new Command ("ﾎﾟｰｽﾞ",Command.SCREEN,   3);
 		nullCommand     = new Command ("",       Command.SCREEN, 4);
		titleCommand    = new Command ("ﾀｲﾄﾙ",   Command.SCREEN, 5);
		soundOnCommand  = new Command ("音ｱﾘ",  Command.SCREEN,   6);
		soundOffCommand = new Command ("音ﾅｼ",  Command.SCREEN,   7);
		setCommandListener (this);
	}

	
	/**
	 * Lets the tick loop run again and drops presses gathered while it was stopped.
	 */
	public void restart ( ) {
		flag_loop  = true;
		repainted  = true;
		keyBuffer    = 0;
	}

	
	public void pause ( ) {
		flag_loop = false;
	}

	
	/**
	 * Draws the current scene. Every coordinate goes through the doubling helpers, except some
	 * direct drawString calls that are already in pixels. The whole body is inside a try, so an
	 * exception ends that frame's drawing silently.
	 */
	public final void paint (Graphics g) {
		try {if (repainted) {
			g.setFont (font);
		}

		// All later drawing is relative to the centred origin and clipped to the 240 by 240 area.
		g.translate (origin_x, origin_y);
		g.setClip (0, 0, width<<1, height<<1);

		if (main_state == SCENE_INITIALIZE) {

			g.setColor (0xFFFFFF); 
			MyfillRect (g, 0, 0, width, height);

			g.setColor (0xFF0000); 
			MydrawString (g, str_load, width >> 1, 20<<1, pos_cc);
			g.setColor (0x6464FF); 

			// The bar is 80 units wide at full. For example, now 30 of total 120 fills 80 * 30 /
			// 120 = 20 units, and values past total stay at full width.
			if (now > total) MyfillRect (g, 20, 40  << 1,  80    , 20);
			else             MyfillRect (g, 20, 40  << 1, (80 * now / total), 20);

			g.setColor (  0x32); 
			MydrawRect (g, 20, 40  << 1,  80    , 20);

		}
		else if (main_state == SCENE_PROLOGUE) {

			if (draw_mode) {
				g.setColor (0x99F0FF); 
				MyfillRect (g, 0, 0, width, height);
			} else {
				g.setColor (0xFFFFFF); 
				MyfillRect (g, 0, 0, width, height);
			}

			// The backdrop starts 100 - wait units lower and slides up until it settles at wait
			// 100. At wait 40 it is still drawn 60 units down.
			if (0<=wait) {
				int offset = 100 - wait;
				if (100 <= wait) offset = 0;

				if (draw_mode) {
					g.setColor (0x99F0FF); 
					MyfillRect (g, 0, 0  + offset, width, height/6);
					g.setColor (0x336666); 
					MyfillRect (g, 0, 85 + offset, width, 35);
					MydrawImage(g, img[0], 0, 20 + offset, pos_tl);
				} else {
					g.setColor (0x45AAFF); 
					MydrawLine (g,  65, 36 + offset,   49, 22 + offset);
					MydrawLine (g,  49, 22 + offset,    0, 53 + offset);
					g.setColor (0x005AFF); 
					MydrawLine (g, 119, 40 + offset,   93, 14 + offset);
					MydrawLine (g,  93, 14 + offset,   52, 47 + offset);
				}
			}

			// The snowline starts 4 units low for each tick short of 100. At wait 90 it is at y 80
			// + 40 = 120, and from wait 100 on it stays at 80.
			if (90 <= wait) {
				int offset = 100 - wait;
				if (100 <= wait) offset = 0;

				if (draw_mode) {
					g.setColor (0xFFFFFF); 
					MyfillRect (g, 0, 80 + ( offset << 2 ), width, 40 - ( offset << 2 ));
				}
				
				g.setColor (0x3CC8FF); 
				g.drawLine (0, 80 + ( offset << 2 ) << 1, width << 1, 80 + ( offset << 2 ) << 1);
			}

			// The frame pair at img 92 and 93 alternates on the low bit of wait. It moves in over
			// ticks 5 to 20, bobs with heli_roll over 21 to 60, then rises along a parabola over
			// 61 to 79.
			if (5 <= wait && wait <= 20) {
				int phase = wait-5;
				MydrawImage (g, img[ 92+(wait&1)],  width - (phase << 2), phase << 1, pos_tc);
			} else if (21 <= wait && wait <= 60) {
				MydrawImage (g, img[ 92+(wait&1)], (width >> 1) - heli_roll, 30 + (heli_roll >> 1), pos_tc);
			} else if (61 <= wait && wait <= 79) {
				int phase = wait - 61;
				MydrawImage (g, img[ 92+(wait&1)], (width >> 1) - phase, 30 - (( phase*phase) >> 3), pos_tc);
			}

			if (30 <= wait && wait <= 90) {
				int phase = wait - 30;
				MydrawImage (g, img[ 85+(wait&1)], 20 + (phase << 1), 150 - (phase >> 1), pos_bc);
			}

			// The on-foot sprite drops one unit per tick from wait 60, held at 35 units from tick
			// 95. Its frame changes at 100 and 101 and then returns to 0.
			if (60 <= wait) {
				int drop = wait - 60;
				int frame = 1;	
				if (100 <= wait) {
					if (wait <= 101) frame=2;
					else             frame=0;
				}
				if (95 <= wait) drop = 35;

				MydrawImage (g, img[ 12+frame], width >> 1, (height >> 1) - 15 + drop, pos_cc);
			}

			if (101 <= wait && wait <= 102) {
				MydrawImage (g, img[ 91], width >> 1, 90, pos_cc);
			}

			// Each text is drawn twice in pixel coordinates, first in blue and then in yellow one
			// pixel up and left, for a shadow. A skipped prologue shows the text over ticks 80 to
			// 100 instead of 30 to 60.
			if (skip_f) {
				if (80 <= wait && wait<=100) {
					for (int i=0; i<2; i++) {
						if (i==0) g.setColor( 0x0000FF );
						else      g.setColor( 0xFFFF00 );
						g.drawString (str_prlg1, width - i, 70 - i, pos_cc);
						g.drawString (str_prlg2, width - i, 100 - i, pos_cc);
						g.drawString (str_prlg3, width - i, 130 - i, pos_cc);
						if (!training_f) {
							g.drawString (str_chance, width - i, 160 - i, pos_cc);
						}
					}
				}
			} else {
				if (30 <= wait && wait <= 60) {
					for (int i=0; i<2; i++) {
						if (i==0) g.setColor( 0x0000FF );
						else      g.setColor( 0xFFFF00 );
						g.drawString (str_prlg1, width - i, 70 - i, pos_cc);
						g.drawString (str_prlg2, width - i, 100 - i, pos_cc);
						g.drawString (str_prlg3, width - i, 130 - i, pos_cc);
						if (!training_f) {
							g.drawString (str_chance, width - i, 160 - i, pos_cc);
						}
					}
				}
			}
			if (!skip_f && 100 <= wait) {
				for (int i=0; i<2; i++) {
					if (i==0) g.setColor( 0x0000FF );
					else      g.setColor( 0xFFFF00 );
					g.drawString (str_start, width - i, 120 - i, pos_cc);
				}
			}

		}
		else if (main_state == SCENE_TITLE || main_state == SCENE_MAIN) {

			// The title demo and the stages share this drawing. select other than 0 darkens the
			// palette behind the title menus.
			if (draw_mode) {
				if (main_f) {
					g.setColor (0x99FFFF); 
					MyfillRect (g, 0, 0, width, height/6);
					g.setColor (0x336666); 
					MyfillRect (g, 0, 85, width, 35);
					MydrawImage(g, img[0], 0, 20, pos_tl);
				} else {
					if (select == 0) g.setColor (0x99F0FF); 
					else             g.setColor (0x55A0AA); 
					MyfillRect (g, 0, 0, width, height);
				}

				if (select == 0) g.setColor (0xFFFFFF); 
				else             g.setColor (0xAAAAAA); 
				// Fills each screen column from the ground height down, skipping columns over a
				// crevasse so the gap stays open.
				for (int i=0; i<width; i++) {

					int flag = 0;
					for (int j=0; j<crevasse_p.length; j++) {
						if (crevasse_p[j]-screen_x <= i && i < crevasse_p[j]+base_length-screen_x) {
							flag = 1;
							break;
						}
					}
					if (flag==1) continue;
					if (_slope[i] <= height) {

						MydrawLine (g, width - i - 1, _slope[i], width - i - 1, height);
					}
				}
				// For each crevasse, edge images are drawn at both walls, then wall tiles every 8
				// units down to the bottom of the area.
				for (int i=0; i<crevasse_p.length; i++) {
					final int l = crevasse_p[i]-screen_x+base_length-1;
					final int r = crevasse_p[i]-screen_x;

					if (0 <= l && l < width) {
						MydrawImage (g, img[87], width - l, _slope[l], pos_tc);
						for (int j=0; _slope[l] + (j<<3) + 16 < height; j++) {
							MydrawImage (g,  img[88], width - l, _slope[l] + (j<<3) + 16, pos_tc);
						}
					}
					if (0 <= r && r < width) {
						MydrawImage (g, img[89], width - r, _slope[r], pos_tc);
						for (int j=0; _slope[r] + (j<<3) + 16 < height; j++) {
							MydrawImage (g, img[90], width - r, _slope[r] + (j<<3) + 16, pos_tc);
						}
					}
				}

			} else {
				
				// Line mode draws no ground fill. Only the crevasse walls are drawn, as vertical
				// lines from the interpolated ground height down.
				if (select == 0) g.setColor (0xFFFFFF); 
				else             g.setColor (0xAAAAAA); 
				MyfillRect (g, 0, 0, width, height);

				
				if (main_f) {
					g.setColor (0x45AAFF); 
					MydrawLine (g,  65, 36,   49, 22);
					MydrawLine (g,  49, 22,   42, 27);
					MydrawLine (g,   7, 48,    0, 53);
					g.setColor (0x005AFF); 
					MydrawLine (g, 119, 40,   93, 14);
					MydrawLine (g,  93, 14,   52, 47);
				}

				
				for (int i=0; i<crevasse_p.length; i++) {
					final int l = crevasse_p[i]-screen_x;
					if (0 <= l && l < width) {
						if ( _slope[l] < height ) {
							g.drawLine(  width - l - 1 << 1,  x_to_h (l+screen_x) - camera_y << 1,
							     width - l - 1 << 1,  height << 1 );
						}
					}
					final int r = crevasse_p[i]+base_length-screen_x-1;
					if (0 <= r && r < width) {
						if ( _slope[r] < height ) {
							g.drawLine(  width - r - 1 << 1,  x_to_h (r+screen_x) - camera_y << 1,
							     width - r - 1 << 1,  height << 1 );
						}
					}
				}
			}

			// The ground outline is drawn one 32-unit segment at a time, shifted by _slope_pit. (i
			// - 1) << 5 < width lets i reach 4, so five segments cover the 120-unit view plus the
			// partial ones at its edges.
			if (select == 0) g.setColor (0x3CC8FF); 
			else             g.setColor (0x20A0CC); 
			for (int i=0; i - 1 << 5 < width; i++) {

				int flag = 0;
				for (int j=0; j<crevasse_p.length; j++) {
					if (i + _slope_base == crevasse_p[j] >> 5) {
						flag = 1;
						break;
					}
				}
				if (flag==1) continue;

				g.drawLine ((width -  (   i       << 5)) + _slope_pit << 1,  stage_data[i + _slope_base      ] - camera_y << 1,
				            (width - ((i + 1) << 5)) + _slope_pit << 1,  stage_data[i + _slope_base + 1] - camera_y << 1);
			}

			// type 11 marks a crevasse, which is drawn with the slope
			for (int i=trap_offset; i<trap_data.length; i+=5) {
				// Lodges in line mode are drawn as a wire outline around the object's screen
				// position. Every other object uses image type + 1 centred on its precomputed
				// screen point.
				if (trap_data[i] != 11) {
					if (trap_data[i] == OB_LODGE && draw_mode == false) {
						g.setColor (0xFF00FF);
						MydrawLine (g, -21 + trap_data[i+3], -9 + trap_data[i+4],  -3 + trap_data[i+3], -22 + trap_data[i+4]);
						MydrawLine (g,  -3 + trap_data[i+3],-22 + trap_data[i+4],  20 + trap_data[i+3], -9 + trap_data[i+4]);
						MydrawLine (g, -17 + trap_data[i+3],-12 + trap_data[i+4], -17 + trap_data[i+3], 12 + trap_data[i+4]);
						MydrawLine (g, -16 + trap_data[i+3], 12 + trap_data[i+4],  16 + trap_data[i+3], 12 + trap_data[i+4]);
						MydrawLine (g,  16 + trap_data[i+3],-11 + trap_data[i+4],  16 + trap_data[i+3], 11 + trap_data[i+4]);
						MydrawLine (g, -16 + trap_data[i+3],-11 + trap_data[i+4],  15 + trap_data[i+3],-11 + trap_data[i+4]);
						MydrawLine (g,  -4 + trap_data[i+3],  2 + trap_data[i+4],  -4 + trap_data[i+3],  9 + trap_data[i+4]);
						MydrawLine (g,  -3 + trap_data[i+3],  9 + trap_data[i+4],   4 + trap_data[i+3],  9 + trap_data[i+4]);
						MydrawLine (g,   4 + trap_data[i+3],  2 + trap_data[i+4],   4 + trap_data[i+3],  8 + trap_data[i+4]);
						MydrawLine (g,  -3 + trap_data[i+3],  2 + trap_data[i+4],   3 + trap_data[i+3],  2 + trap_data[i+4]);
					} else {
						MydrawImage(g,
						img[trap_data[i] + 1], 
						trap_data[i + 3], 
						trap_data[i + 4], 
						Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				if (screen_x + width < trap_data[i+1]) break;
			}

			// On foot while stumbling, img 101 bounces by the stumble table. Otherwise the frame
			// is 12 + state + step, and each vehicle has a five-frame block at 70, 75 or 80
			// indexed by state.
			if (vehicle == V_NONE) {
				if ( 0 <= stumble_c) {
					MydrawImage (g, img[101], _pos_x, _pos_y - stumble[stumble_c], pos_cc);
				} else {
					MydrawImage (g, img[12+state+step], _pos_x, _pos_y, pos_cc);
				}
			} else if (vehicle == V_BOX) { 
				MydrawImage (g, img[70 + state], _pos_x, _pos_y, pos_cc);
			} else if(vehicle == V_SKI) {  
				MydrawImage (g, img[75 + state], _pos_x, _pos_y, pos_cc);
			} else if(vehicle == V_MOBILE) { 
				MydrawImage (g, img[80 + state], _pos_x, _pos_y, pos_cc);
			}

			// Shows the landing mark for two ticks at the landing x: at roof height after a lodge
			// landing, otherwise at ground height minus the bump height.
			if (0 < landing_c) {
				if (lodge_y) {
					MydrawImage (g, img[91], width - ((_land_x-camera_x) + (vx<<2)), x_to_h(pos_lodge) - 20 - camera_y + 10, pos_cc);
				} else {
					MydrawImage (g, img[91], width - ((_land_x-camera_x) + (vx<<2)), x_to_h(_land_x) - _hill_h - camera_y + 10, pos_cc);
				}
			}

			if (main_f && 0 < caution_c && 0 <= caution_t) {
				MydrawImage (g, img[95 + caution_t], width >> 1, 30, pos_tc);
			}

			// Followers are drawn at the player's position plus their stored offsets. Filled mode
			// doubles the x offset. Line mode draws at most three, scaled by 3 in x and 1.5 in y.
			// Standing still uses the kind's standing image.
			int count = rescue_n;
			int k;
			if (draw_mode) {

				for (k=0; k < count<<2; k+=4) {
					if (vx==0 && state!=ST_JUMP && state!=ST_LANDING) {
						MydrawImage (g, img[rescued_data[k]+5],            _pos_x + (rescued_data[k+1]<<1), _pos_y + rescued_data[k+2], pos_cc);
					} else {
						MydrawImage (g, img[(rescued_data[k] * 12) + 22 + rescued_data[k+3]], _pos_x + (rescued_data[k+1]<<1), _pos_y + rescued_data[k+2], pos_cc);
					}
				}
			} else {

				if (rescue_n > 3) count = 3;
				for (k=0; k < count<<2; k+=4) {
					if (vx==0 && state!=ST_JUMP && state!=ST_LANDING) {
						MydrawImage (g, img[rescued_data[k]+5],       _pos_x + rescued_data[k+1]*3,     _pos_y + (rescued_data[k+2]*3>>1),     pos_cc);
					} else {
						MydrawImage (g, img[(rescued_data[k] * 12) + 22 + rescued_data[k+3]], _pos_x + rescued_data[k+1]*3,     _pos_y + (rescued_data[k+2]*3>>1), pos_cc);
					}
				}
			}

			if (main_f) {
				// The avalanche is drawn once its front is within 20 units of the visible range. A
				// lost follower is drawn for 10 ticks at the screen x that run() stored in its
				// slot.
				if (screen_x-20 < avalanche) MydrawImage(g, img[85 + (wait&1)], _ava_x, _ava_y, pos_bc);

				if (0 < failure_c) MydrawImage (g, img[(rescued_data[rescue_n<<2] * 12) + 22], rescued_data[(rescue_n<<2)+1], _pos_y + rescued_data[k+2] + 5, pos_cc);

				g.setColor (0x2165FF); 
				MydrawString (g, str_time,      0, 0, pos_tl);
				MydrawString (g, str_speed, width, 0, pos_tr);
				MydrawString (g, str_rescue,width,104,pos_tr);
			}

			if (draw_mode) {

				// Ten random flakes per frame. The >>> 1 makes the random value non-negative, so
				// the mask gives 0 to 127 for x and y.
				for (int i=0; i<10; i++) {
					if (select == 0) {
						g.setColor (0xC8C8FF); 
						if ((rand.nextInt()>>>1 & 0x01) == 0)	g.setColor (0xDDDDDD); 
					} else {
						g.setColor (0xA8A8CC); 
						if ((rand.nextInt()>>>1 & 0x01) == 0)	g.setColor (0xBBBBBB); 
					}

					MydrawString (g, str_snow[rand.nextInt()>>>1 & 0x01], (rand.nextInt()>>>1 & 0x7F), (rand.nextInt()>>>1 & 0x7F), pos_tc);
				}
			}

			if (main_f) {
				// course minimap
				g.setClip(2, 34, 82, 62);

				// The minimap is clipped to a small box. Each 32-unit segment is drawn 4 units
				// wide and heights are divided by 8, so one screen of terrain fits in about 16
				// units. Crevasse segments are drawn as drops to its floor.
				g.setColor (0xFF0066); 
				int coeff = 4;
				int background = _slope_pit>>3;
				for (int i=0; (i-1)*coeff<40; i++) {

					int flag = 0;
					for (int j=0; j<crevasse_p.length; j++) {
						if (i + _slope_base == crevasse_p[j] >> 5) {
							flag = 1;
							break;
						}
					}
					if (flag == 1) {

						g.drawLine ((width - (i*coeff) + background - 78) << 1,  ((stage_data[i + _slope_base] - camera_y - (height>>1) >> 3) + 27) << 1,
						            (width - (i*coeff) + background - 78) << 1, 47<<1);
						g.drawLine ((width - ((i+1)*coeff) + background - 78) << 1, ((stage_data[i + 1 + _slope_base] - camera_y - (height>>1) >> 3) + 27) << 1,
						            (width - ((i+1)*coeff) + background - 78) << 1, 47<<1);

					} else {
						g.drawLine ((42 - (i*coeff) + (background))          << 1,  ((stage_data[i + _slope_base] - camera_y - (height>>1) >> 3) + 27) << 1,
						     (42 - ((i+1)*coeff)  + (background)) << 1,  ((stage_data[i + 1 + _slope_base] - camera_y - (height>>1) >> 3) + 27) << 1);
					}
				}

				g.setColor (0xFFFF00); 
				// Object dots are coloured by group (rock, lodge and bumps, people, vehicles),
				// with screen positions divided by 8. The scan stops 320 units past the screen
				// edge.
				for (int i=trap_offset; i<trap_data.length; i+=5) {
					if (trap_data[i] != 11) {
						if (trap_data[i] == OB_CRAG) g.setColor (0x222222);
						else if (1 <= trap_data[i] && trap_data[i] <= 3)  g.setColor (0x00D0FF);
						else if (4 <= trap_data[i] && trap_data[i] <= 7)   g.setColor (0xFF4000);
						else if (8 <= trap_data[i] && trap_data[i] <= 10) g.setColor (0xC0C000);
						MyfillRect (g, (trap_data[i+3]>>3) + 25, (trap_data[i+4]>>3) + 16, coeff, coeff);
					}

					if (screen_x + 320 < trap_data[i+1]) break;
				}
				g.setColor (0x0066FF); 
				MyfillRect (g,  width - (_pos_x >> 3) - (vx >> 2)  - 80 , (_pos_y >> 3) + 16, 3 ,3 );

				g.setColor (0xFF0066); 
				MydrawRect (g, 1, 17, 40, 30);
				g.setClip(0, 0, width<<1, height<<1);
			}

			// The text starts 15 units above the player and rises one unit per tick as str_bonus_c
			// counts from 5 down to 1.
			if ( 0 < str_bonus_c) {
				g.setColor (0xFF0000); 
				MydrawString (g, str_bonus, _pos_x, _pos_y - 20 + str_bonus_c, pos_tc);
			}

			if (str_fuel_f) {
				g.setColor (0xFF0000); 
				MydrawString (g, str_fuel,
				                _pos_x,
				                _pos_y + 10,
				                pos_tc);
			}

			// The pause box is 16 units taller outside training, to fit the remaining-chances
			// line.
			if (pause_f) {
				int h;
				if (training_f) h=34; else h=50;
				g.setColor (0xFFFFFF); 

				MyfillRect (g, 10, 42, 100, h);
				g.setColor (0x333333); 
				MydrawRect (g, 10, 42, 100, h);
				g.setColor (0x000000); 
				if (!training_f) MydrawString (g, str_chance, width>>1,   76   , pos_tc);
				MydrawString (g, str_pause, width >> 1,   44   , pos_tc);
				MydrawString (g, str_prlg1, width >> 1, 60, pos_tc);
			}

			// Menu overlays for the title screen: page 1 is resume or new game, page 2 lists the
			// eight training stages with locked ones greyed, otherwise the main menu. The last
			// line shows one of two # labels chosen by draw_mode.
			if (!main_f) {
				MydrawImage(g, img[100], width>>1, 0, pos_tc);
				if (select==1) {
					g.setColor (0x99F0FF); 
					MydrawString (g, str_title1, width >> 1, 50, pos_tc);
					MydrawString (g, str_title2, width >> 1, 66, pos_tc);
					MydrawString (g, str_title8, width >> 1, 100, pos_tc);
				} else if(select==2) {
					g.setColor (0x99F0FF); 
					MydrawString (g, str_training1, width >> 1, 50, pos_tc);
					MydrawString (g, str_training2, width >> 1, 66, pos_tc);
					MydrawString (g, str_title8, width >> 1, 100, pos_tc);
					for (int i=0; i<training.length; i++) {
						if (training[i]) g.setColor (0x99F0FF); 
						else             g.setColor (0x333333); 
						MydrawString (g, ""+(i+1), 18+i*12, 82, pos_tc);
					}
				} else {
					g.setColor (0xFF0000); 
					MydrawString (g, str_title3, width >> 1, 50, pos_tc);
					MydrawString (g, str_title7, width >> 1, 66, pos_tc);
					MydrawString (g, str_title4, width >> 1, 82, pos_tc);
					if (draw_mode) MydrawString (g, str_title5, width >> 1, 100, pos_tc);
					else           MydrawString (g, str_title6, width >> 1, 100, pos_tc);
				}
			}

		} 

		else if (main_state == SCENE_BAD_CLEAR) {

			// The clear scene when not everyone was rescued. The group runs off, and the avalanche
			// sprites and then img 102 slide in. The group walks back at ticks 70 to 94, results
			// show from 110 to 149, and everyone leaves from tick 150.
			if (draw_mode) {
				g.setColor (0x99F0FF); 
				MyfillRect (g, 0, 0, width, height);
			} else {
				g.setColor (0xFFFFFF); 
				MyfillRect (g, 0, 0, width, height);
			}

			if (draw_mode) {
				g.setColor (0x99F0FF); 
				MyfillRect (g, 0, 0, width, height/6);
				g.setColor (0x336666); 
				MyfillRect (g, 0, 85, width, 35);
				MydrawImage(g, img[0], 0, 20, pos_tl);
			} else {
				g.setColor (0x45AAFF); 
				MydrawLine (g,  65, 36,   49, 22);
				MydrawLine (g,  49, 22,    0, 53);
				g.setColor (0x005AFF); 
				MydrawLine (g, 119, 40,   93, 14);
				MydrawLine (g,  93, 14,   52, 47);
			}

			if (draw_mode) {
				g.setColor (0xFFFFFF); 
				MyfillRect (g, 0, 80, width, 40);
			}

			g.setColor (0x3CC8FF); 
			g.drawLine (0, 80 << 1, width << 1, 80 << 1);

			// x of the last follower. The running group is drawn only while that x is above 0.
			// With vx 0 the player is at 60 - 4 * wait, so at wait 10 it is at 20. The conditional
			// picks slot 0 when no one was rescued.
			int pos = (width >> 1) - (vx << 1) - (wait << 2) + (rescued_data[ ((rescue_n==0?0:rescue_n-1)<<2) + 1] << 1);
			if (!draw_mode) pos = (width >> 1) - (vx << 1) - (wait << 2) + (rescued_data[ ((rescue_n==0?0:rescue_n-1)<<2) + 1] * 3);

			if (0 < pos) {
				int x = (width >> 1) - (vx << 1) - (wait << 2);
				if (vehicle == V_NONE) {
					MydrawImage(g, img[12+state+step], x, 80, pos_cc);
				} else if (vehicle == V_BOX) {
					MydrawImage(g, img[70+state], x, 80, pos_cc);
				} else if (vehicle == V_SKI) {
					MydrawImage(g, img[75+state], x, 80, pos_cc);
				} else if (vehicle == V_MOBILE) {
					MydrawImage(g, img[80+state], x, 80, pos_cc);
				}

				if (draw_mode) {
					for (int i=0; i < rescue_n<<2; i+=4) {
						MydrawImage(g, img[(rescued_data[i] * 12) + 22 + rescued_data[i +3]], x + (rescued_data[i+1]<<1), 80, pos_cc);
					}
				} else {
					for (int i=0; i < rescue_n<<2; i+=4) {
						MydrawImage(g, img[(rescued_data[i] * 12) + 22 + rescued_data[i +3]], x + (rescued_data[i+1]*3), 80, pos_cc);
					}
				}

				if ( 0 < str_bonus_c) {

					g.setColor (0xFF0000); 
					MydrawString (g, str_bonus, x, 49 + str_bonus_c, pos_tc);
				}
			}

			// The standing pose switches between two frames every four ticks (step & 7 below 4).
			// The group walks in at 2 units per tick, stands, then leaves at 4 per tick, stopping
			// at phase 40.
			if (70 <= wait && wait <= 94) {

				int phase = wait - 70;
				int frame;				

				if ((step&0x07) < 4) frame = 12;
				else                 frame = 15;

				MydrawImage(g, img[frame], -5 + (phase<<1) , 80, pos_cc);

				for (int i = 0; i < rescue_n; i++) {
					if ((step&0x07) < 4) frame=rescued_data[i<<2] + 5;
					else                 frame=(rescued_data[i<<2] * 12) + 15 + 12;
					MydrawImage(g, img[frame], (-5 -((i+1) << 3)) + (phase<<1), 80, pos_cc);
				}
			} else if (95 <= wait && wait <= 149) {

				int frame;

				if ((step&0x07) < 4) frame = 12;
				else                 frame = 15;

				int x = width/2 - 15;
				MydrawImage(g, img[frame], x, 80, pos_cc);

				for (int i = 0; i < rescue_n; i++) {
					if ((step&0x07) < 4) frame=rescued_data[i<<2] + 5;
					else                 frame=(rescued_data[i<<2] * 12) + 15 + 12;
					MydrawImage(g, img[frame], x - ((i+1) << 3), 80, pos_cc);
				}
			} else if (150 <= wait) {
				int phase = wait - 150;
				if (182 <= wait) phase = 40;

				int frame;
				if ((step&0x07) < 4) frame = 12;
				else                 frame = 15;

				MydrawImage(g, img[frame], (width/2-15) + (phase<<2), 80, pos_cc);

				for (int i = 0; i < rescue_n; i++) {
					if ((step&0x07) < 4) frame=rescued_data[i<<2] + 5;
					else                 frame=(rescued_data[i<<2] * 12) + 15 + 12;
					MydrawImage(g, img[frame], (width/2-15-((i+1) << 3)) + (phase<<2), 80, pos_cc);
				}
			}

			if (10 <= wait && wait <= 29) {
				int phase = wait-10;
				MydrawImage (g, img[ 85+(step&1)],  width - (phase << 1), 85, pos_bc);
			} else if (30 <= wait && wait <= 59) {
				int phase = wait - 30;
				int i=0;
				if ((step&0x03)<2)	i=0;
				else			i=1; 
				MydrawImage (g, img[ 85+i],  80 - phase, 85 + (phase >> 1), pos_bc);
			} else if (60 <= wait && wait <= 69) {
				MydrawImage (g, img[102], 50, 97, pos_bc);
			} else if (70 <= wait && wait <= 94) {
				int phase = wait - 70;
				MydrawImage (g, img[102], 50 + (phase<<1), 97, pos_bc);
			} else if (95 <= wait && wait <= 149) {
				MydrawImage (g, img[102], 100, 97, pos_bc);
			} else if (150 <= wait && wait <= 204) {
				int phase = (wait - 150);

				MydrawImage (g, img[102], 100 + (phase<<2), 97, pos_bc);
			}

			if (110 <= wait && wait <= 149) {

				for (int i = 0; i < 2; i++) {
					if (i==0) g.setColor( 0x000000 );
					else      g.setColor( 0xFF8080 );
					g.drawString(str_time,      width - i, 40 - i, pos_tc);
					g.drawString(str_score, width - i, 72 - i, pos_tc);
					g.drawString(str_rescue,width - i, 104 - i,pos_tc);
				}
			}

			if (150 <= wait) {
				int phase = wait - 150;
				if (182 <= wait) phase = 32;

				MydrawImage(g, img[92 + (step&1)], -40 + (phase<<2), 50 + heli_roll, pos_tc);
				MydrawImage(g, img[94], -60 + (phase<<2), 80, pos_cc);
				int i=0;
				// People never picked up are drawn trailing the leaving group. trap_action moves a
				// collected person's y offset to -1024, so only records above -1000 count,
				// including any reset to -512 after being lost.
				for (int j=0; j<trap_data.length; j+=5) {
					if (4<=trap_data[j] && trap_data[j]<=7) {
						if (-1000 < trap_data[j+2]) {
							i++;
							MydrawImage(g, img[ trap_data[j] + 1 ], -60 - (i<<3) + (phase<<2), 80, pos_cc);
						}
					}
				}
			}

		} 

		else if (main_state == SCENE_GOOD_CLEAR) {

			// The full-rescue clear scene. The x lookup can use rescue_n - 1 without a guard,
			// because this scene needs rescue_n == _norma, which is at least 1.
			if (draw_mode) {
				g.setColor (0x99F0FF); 
				MyfillRect (g, 0, 0, width, height);
			} else {
				g.setColor (0xFFFFFF); 
				MyfillRect (g, 0, 0, width, height);
			}

			if (draw_mode) {
				g.setColor (0x99F0FF); 
				MyfillRect (g, 0, 0, width, height/6);
				g.setColor (0x336666); 
				MyfillRect (g, 0, 85, width, 35);
				MydrawImage(g, img[0], 0, 20, pos_tl);
			} else {
				g.setColor (0x45AAFF); 
				MydrawLine (g,  65, 36,   49, 22);
				MydrawLine (g,  49, 22,    0, 53);
				g.setColor (0x005AFF); 
				MydrawLine (g, 119, 40,   93, 14);
				MydrawLine (g,  93, 14,   52, 47);
			}

			if (draw_mode) {
				g.setColor (0xFFFFFF); 
				MyfillRect (g, 0, 80, width, 40);
			}

			g.setColor (0x3CC8FF); 
			g.drawLine (0, 80 << 1, width << 1, 80 << 1);

			int pos = (width >> 1) - (vx << 1) - (wait << 2) + (rescued_data[((rescue_n-1)<<2) + 1] << 1);
			if (!draw_mode) pos = (width >> 1) - (vx << 1) - (wait << 2) + (rescued_data[((rescue_n-1)<<2) + 1] * 3);

			if (0 < pos) {
				int x = (width >> 1) - (vx << 1) - (wait << 2);
				if (vehicle == V_NONE) {
					MydrawImage(g, img[12+state+step], x, 80, pos_cc);
				} else if (vehicle == V_BOX) {
					MydrawImage(g, img[70+state], x, 80, pos_cc);
				} else if(vehicle == V_SKI) {
					MydrawImage(g, img[75+state], x, 80, pos_cc);
				} else if(vehicle == V_MOBILE) {
					MydrawImage(g, img[80+state], x, 80, pos_cc);
				}

				if (draw_mode) {
					for (int i=0; i < rescue_n<<2; i+=4) {
						MydrawImage(g, img[(rescued_data[i] * 12) + 22 + rescued_data[i +3]],
						          x + (rescued_data[i+1] << 1), 80, pos_cc);
					}
				} else {
					for (int i=0; i < rescue_n<<2; i+=4) {
						MydrawImage(g, img[(rescued_data[i] * 12) + 22 + rescued_data[i +3]],
						          x + (rescued_data[i+1] * 3), 80, pos_cc);
					}
				}

				if ( 0 < str_bonus_c ) {

					g.setColor (0xFF0000); 
					MydrawString (g, str_bonus, x, 49 + str_bonus_c, pos_tc);
				}
			}

			if (70 <= wait && wait <= 94) {

				int phase = wait - 70;
				int frame;				

				if ((step&0x07) < 4) frame = 12;
				else                 frame = 15;

				MydrawImage(g, img[frame], -5 + (phase<<1) , 80, pos_cc);

				for (int i = 0; i < rescue_n; i++) {
					if ((step&0x07) < 4) frame=rescued_data[i<<2] + 5;
					else                 frame=(rescued_data[i<<2] * 12) + 15 + 12;
					MydrawImage(g, img[frame], (-5 -((i+1) << 3)) + (phase<<1), 80, pos_cc);
				}
			} else if (95 <= wait) {

				int frame;

				if ((step&0x07) < 4) frame = 12;
				else                 frame = 15;

				MydrawImage(g, img[frame], width/2 - 15, 80, pos_cc);

				for (int i = 0; i < rescue_n; i++) {
					if ((step&0x07) < 4) frame=rescued_data[i<<2] + 5;
					else                 frame=(rescued_data[i<<2] * 12) + 15 + 12;
					MydrawImage(g, img[frame], (width/2-15) - ((i+1) << 3), 80, pos_cc);
				}
			}

			if (10 <= wait && wait <= 29) {
				int phase = wait - 10;
				MydrawImage (g, img[ 85+(step&1)],  width - (phase << 1), 85, pos_bc);
			} else if (30 <= wait && wait <= 59) {
				int phase = wait - 30;
				int i=0;
				if ((step&0x03)<2) i=0;
				else               i=1;
				MydrawImage (g, img[ 85+i],  80 - phase, 85 + (phase >> 1), pos_bc);
			} else if (60 <= wait && wait <= 69) {
				MydrawImage (g, img[102], 50, 97, pos_bc);
			} else if (70 <= wait && wait <= 94) {
				int phase = wait - 70;
				MydrawImage (g, img[102], 50 + (phase<<1), 97, pos_bc);
			} else if (95 <= wait) {
				MydrawImage (g, img[102], 100, 97, pos_bc);
			}

			if (100 <= wait) {

				for (int i = 0; i < 2; i++) {
					if (i==0) g.setColor( 0x000000 );
					else      g.setColor( 0xFF8080 );
					g.drawString(str_time,      width - i, 40 - i, pos_tc);
					g.drawString(str_score, width - i, 72 - i, pos_tc);
					g.drawString(str_rescue,width - i, 104 - i,pos_tc);

					// On a full rescue, the success line appears from tick 120 and the +10000 line
					// blinks from tick 130, while run() counts the bonus into the shown score.
					if (_norma == rescue_n) {
						if (120 <= wait)  g.drawString(str_success, width - i, 176 - i, pos_tc);
						if (130 <= wait && (step&0x07) < 4 )  g.drawString(str_10000  , width - i, 208 - i, pos_tc);
					}
				}
			}

		} 

		else if (main_state == SCENE_CLEAR_SELECT) {

			// The post-clear menu. Training asks for any key, stage 8 or later shows the all-done
			// line, and other stages choose between two headings by whether the stage's rescue
			// percentage reached 50 before showing continue and quit.
			if (draw_mode) {
				g.setColor (0x99F0FF); 
				MyfillRect (g, 0, 0, width, height);
			} else {
				g.setColor (0xFFFFFF); 
				MyfillRect (g, 0, 0, width, height);
			}

			if (draw_mode) {
				g.setColor (0x99F0FF); 
				MyfillRect (g, 0, 0, width, height/6);
				g.setColor (0x99F0FF); 
				g.setColor (0x336666); 
				MyfillRect (g, 0, 85, width, 35);
				MydrawImage(g, img[0], 0, 20, pos_tl);
			} else {
				g.setColor (0x45AAFF); 
				MydrawLine (g,  65, 36,   49, 22);
				MydrawLine (g,  49, 22,    0, 53);
				g.setColor (0x005AFF); 
				MydrawLine (g, 119, 40,   93, 14);
				MydrawLine (g,  93, 14,   52, 47);
			}

			if (draw_mode) {
				g.setColor (0xFFFFFF); 
				MyfillRect (g, 0, 80, width, 40);
			}

			g.setColor (0x3CC8FF); 
			g.drawLine (0, 80 << 1, width << 1, 80 << 1);

			int frame;				
			if ((step&0x07) < 4) frame = 12;
			else                 frame = 15;

			MydrawImage(g, img[frame], width/2 - 15, 80, pos_cc);

			for (int i = 0; i < rescue_n; i++) {
				if ((step&0x07) < 4) frame=rescued_data[i<<2] + 5;
				else                 frame=(rescued_data[i<<2] * 12) + 15 + 12;
				MydrawImage(g, img[frame], (width/2-15) - ((i+1) << 3), 80, pos_cc);
			}

			MydrawImage(g, img[102], 100, 97, pos_bc);
			for (int i = 0; i < 2; i++) {
				if (i==0) g.setColor( 0x000000 );
				else      g.setColor( 0xFF8080 );

				if (training_f) {
					g.drawString(str_hint2, width - i, 112 - i, pos_tc);

				} else if (8 <= stage_num) {
					g.drawString(str_clear1, width - i, 48 - i, pos_tc);
				} else {
					if (50 <= _percentage[ stage_num - 1 ]) g.drawString(str_clear2, width - i, 48 - i, pos_tc);
					else                                    g.drawString(str_clear3, width - i, 48 - i, pos_tc);

					g.drawString(str_clear4, width - i, 80 - i, pos_tc);
					g.drawString(str_clear5, width - i, 112 - i, pos_tc);
				}
			}

		} 

		else if (main_state == SCENE_NEW_RECORD) {

			g.setColor (0xFFFFFF); 
			MyfillRect (g, 0, 0, width, height);

			for (int i = 0; i < 2; i++) {
				if (i==0) g.setColor( 0x0000FF );
				else      g.setColor( 0x00FFFF );
				g.drawString(str_record, width - i, 120 - i, Graphics.HCENTER | Graphics.VCENTER);
			}

		} 

		else if (main_state == SCENE_HINT) {

			g.setColor (0xFFFFFF); 
			MyfillRect (g, 0, 0, width, height);

			g.setColor (0x0096FF); 

			MydrawString (g, str_hint_t, width>>1, 2, pos_tc);

			for (int i = 0; i < 4; i++) {
				// Shows the four lines of page hint_t; empty strings leave gaps.
				MydrawString(g, str_hint[hint_t*4 + i], width >> 1, 30 + i * 16, pos_tc);
			}

			MydrawString(g, str_hint2, width >> 1, 96, pos_tc);

		} 

		else if (main_state == SCENE_GAMEOVER) {

			g.setColor (0xFFFFFF); 
			MyfillRect (g, 0, 0, width, height);

			g.setColor (0xFF0000); 
			// Out of lives outside training ends the run. Otherwise the failure line shows, and
			// from tick 5 the retry and quit options appear.
			if (life <= 0 && !training_f) {
				MydrawString (g, str_gameover, width >> 1, 50, pos_cc);
			} else {
				MydrawString (g, str_failture, width >> 1, 50, pos_cc);

				if (5 <= wait) {
					MydrawString (g, str_continue , width >> 1, 70, pos_cc);
					MydrawString (g, str_end , width >> 1, 86, pos_cc);
				}
			}

		} else if (main_state == SCENE_RANKING) {
			// Sky of 10 bands 6 units tall, graded from (220, 250, 255) at the top band to (22,
			// 115, 255), followed by 8 narrower bands.
			g.setColor (0x0064FF); 
			MyfillRect (g, 0, 76, width, 4);

			for (int i = 0; i < 10; i++) { 
				g.setColor (  0+(10-i) * 22 ,
				100+(10-i) * 15, 
				255 );
				MyfillRect (g, 0, 16 + i * 6, width, 6);
			} 

			for (int i = 0; i < 8; i++) { 
				g.setColor (  0, 100-((8-i)<<3),
				255-(8-i) * 15 );
				MyfillRect (g, 0, 101 - i * 3, width, 3);
			} 

			for (int i = 0; i < 10; i++) {

				if ((rand.nextInt()>>>1 & 0x01) == 0)	g.setColor (0xFFFFFF); 
				else					g.setColor (0xC8C8FF); 

				MydrawString (g, str_snow[rand.nextInt()>>>1 & 0x01], (rand.nextInt()>>>1 & 0x7F), (rand.nextInt()>>>1 & 0x7F), pos_tc);
			}	

			// Entries are 120 units apart and moved up by scroll_b. Lines show only between 0 and
			// 104 units, leaving the footer clear. The entry in slot renew is drawn in pixels with
			// a shadow and swaps red and yellow every two ticks.
			for (int i=0; i<5; i++) {
				if (renew == i) {
 					for (int j=0; j<2; j++) {
						if (j==0) {
							if ((wait&0x03) < 2) g.setColor( 0xFFFF00 );
							else                 g.setColor( 0xFF0000 );
						} else {
							if ((wait&0x03) < 2) g.setColor( 0xFF0000 );
							else                 g.setColor( 0xFFFF00 );
						}

						int y = ((30 + 120 * i - scroll_b) << 1) - j;
						if (0 < y && y < 208) g.drawString( str_no[i], width - j, y, pos_tc);

						for (int k=0; k<2; k++) {
							y = ((46 + (k<<4) + 120 * i - scroll_b) << 1) - j;
							if (0 < y && y < 208) g.drawString( str_per[i*2+k], width - j, y, pos_tc);
						}

						y = ((78 + 120 * i - scroll_b)<<1) - j;
						if (0 < y && y < 208) g.drawString( str_pt[i],  110 - j, y, pos_tr);

						if (0 < y && y < 208) g.drawString(str_clear_time[i],  230 - j, y, pos_tr);
					}
				} else {

					g.setColor (0xFF0000); 
					int y = 30 + 120 * i - scroll_b;
					if (0 < y && y < 104) MydrawString( g, str_no[i], width >> 1, y, pos_tc);
					for (int j=0; j<2; j++) {
						y = 46 + (j<<4) + 120 * i - scroll_b;
						if (0 < y && y < 104) MydrawString( g, str_per[i*2+j], width >> 1, y, pos_tc);
					}

					y = 78 + 120 * i - scroll_b;
					if (0 < y && y < 104) MydrawString( g, str_pt[i],  55,  y, pos_tr);

					if (0 < y && y < 104) MydrawString( g, str_clear_time[i],  115,  y, pos_tr);
				}
			} 

			// The header and footer bars are painted after the entries so they cover any line that
			// crosses the edges.
			g.setColor (0xFFFFFF);
			MyfillRect (g, 0, 0, width, 16);

			g.setColor (0xB4B4C8);
			MydrawString (g, str_nadaren, width >> 1, 1, pos_tc);

			g.setColor (  0x32); 
			MyfillRect (g, 0, 104, width, 16);

			
			g.setColor (0x50E6FF);
			MydrawString (g, str_scroll, width >> 1, 104, pos_tc);

		} else if (main_state == SCENE_CREDIT) {
			
			g.setColor (0x000000);
			MyfillRect (g, 0, 0, width, height);

			// Flake colour depends on phase: 3, 4, 11 and 12 are white, 2, 5, 10 and 13 are light
			// grey, and the rest are darker grey. Flakes above y 10 are darkened by 0x999999 and
			// those above 30 by 0x666666, so a white flake at y 5 becomes 0x666666.
			for (int i = 0; i < snow_effect.length; i += 3) {

				int color;
				if (snow_effect[i+2] >= 2 && 13 >= snow_effect[i+2] && (5 >= snow_effect[i+2] || snow_effect[i+2] >= 10)) {
					if (snow_effect[i+2]!=2 && snow_effect[i+2]!=13 && snow_effect[i+2]!=5 && snow_effect[i+2]!=10) {
						color = 0xFFFFFF;
					}
					else {
						color = 0xCCCCCC;
					}

				} else {
					color = 0xAAAAAA;
				}

				if (snow_effect[i+1] < 10) {
					color = color - 0x999999;

				} else if (snow_effect[i+1] < 30) {
					color = color - 0x666666;
				}

				g.setColor(color);
				MydrawString (g, str_snow[2], snow_effect[i], snow_effect[i+1], pos_tc);
			}

			// Each non-empty line of the current page animates by age. Ages 5 to 11 draw growing
			// and shrinking banner bars. Text shows from age 8 to 33 and fades over the last four.
			// The 0 <= check skips the page index while step is still -1.
			for (int i = 0; i < staff_c.length; i++) {
				if (0 <= step*6+i && !str_staff[step*6+i].equals("")) {

					if (staff_c[i]==5) {
						
						g.setColor(0x2153AE);
						MyfillRect(g, 0, 6+i*20, width, 3);
						
						g.setColor(0x5FA9EE);
						MyfillRect(g, 0, 6+i*20 + 1, width, 1);
					} else if (staff_c[i]==6) {
						
						g.setColor(0x1862);
						MyfillRect(g, 0, 1+i*20, width, 13);
						
						g.setColor(0x2153AE);
						MyfillRect(g, 0, 4+i*20, width, 7);
						
						g.setColor(0x5FA9EE);
						MyfillRect(g, 0, 6+i*20, width, 3);
						
						g.setColor(0xFFFFFF);
						MyfillRect(g, 0, 7+i*20, width, 1);
					} else if (staff_c[i]==7) {
						
						g.setColor(0x5FA9EE);
						MyfillRect(g, 0, 0+i*20, width, 15);
						
						g.setColor(0xFFFFFF);
						MyfillRect(g, 0, 2+i*20, width, 11);
					} else if (staff_c[i]==8) {
						
						g.setColor(0x2153AE);
						MyfillRect(g, 0, 0+i*20, width, 15);
						
						g.setColor(0x5FA9EE);
						MyfillRect(g, 0, 2+i*20, width, 11);
					} else if (staff_c[i]==9) {
						
						g.setColor(0x1862);
						MyfillRect(g, 0, 0+i*20, width, 15);
						
						g.setColor(0x2153AE);
						MyfillRect(g, 0, 3+i*20, width, 9);
					} else if (staff_c[i]==10) {
						
						g.setColor(0x1862);
						MyfillRect(g, 0, 0+i*20, width, 15);
					} else if (staff_c[i]==11) {
						
						g.setColor(0x1862);
						MyfillRect(g, 0, 5+i*20, width, 5);
					}

					if (7 < staff_c[i] && staff_c[i] < 34) {
						if (30 == staff_c[i]) {
							g.setColor( 0xCCCCCC );
						} else if (31 == staff_c[i]) {
							g.setColor( 0x999999 );
						} else if (32 == staff_c[i]) {
							g.setColor( 0x666666 );
						} else if (33 == staff_c[i]) {
							g.setColor( 0x333333 );
						} else {
							g.setColor( 0xFFFFFF );
						}

						MydrawString( g, str_staff[step*6+i], width >> 1, 2+i*20, pos_tc );
					}
				}
			}
		}

		if (repainted) {
			g.translate (0, 0);
			g.setClip   (0, 0, getWidth(), getHeight());
			g.setColor (0xFFFFFF); 
			MyfillRect (g, 0, 0, getWidth(), getHeight());
			repainted = false;
		}} catch (Exception e) {};
	}

	
	/**
	 * The game thread. It loads resources, then runs the tick loop until main_state becomes
	 * SCENE_EXIT.
	 */
	public final void run ( ) {
		// Byte length of each image stored back to back in the img resource, in the order img[] is
		// filled.
		int [] bin_b   = {  4829,   219,
				     637,   228,   293,   237,   237,   221,
				     221,   276,   254,   362,   210,   220,
				     218,   218,   219,   222,   221,   219,
				     216,   223,   270,   231,   222,   236,
				     230,   238,   234,   241,   234,   234,
				     236,   242,   270,   231,   222,   236,
				     230,   238,   234,   241,   234,   234,
				     236,   242,   264,   235,   233,   242,
				     235,   239,   225,   231,   224,   225,
				     231,   227,   264,   235,   233,   242,
				     235,   239,   225,   231,   224,   225,
				     231,   227,   233,   250,   249,   238,
				     234,   273,   282,   288,   273,   278,
				     335,   356,   347,   344,   347,   417,
				     422,   164,   150,   194,   172,   193,
				     343,   341,   209,   247,   255,   258,
				     254,   255,  6105,   231,   395};
		
		int [] pmd_b   = {817, 496, 2196, 299, 452, 408, 594, 206, 272, 228,  2161};	
		int [] mmf_b   = {1165, 664, 3296, 342, 922, 757, 810, 185, 238, 235,  3397};	
		// Progress counts images plus sound chunks; the sound size tables have equal length, so
		// either one gives the count.
		now = 1;			total = bin_b.length + mmf_b.length;
		repaint();
		try {
			img = new Image[bin_b.length];	DataInputStream is = new DataInputStream(getClass().getResourceAsStream("img"));
			for (int i=0; i<bin_b.length; i++) {
				byte [] buffer = new byte[bin_b[i]];
				is.readFully (buffer);
				img[i] = Image.createImage (buffer, 0, buffer.length);
				++now;		repaint();
			}
			is.close();		System.gc();

			String ext       = "mmf";   int [] resource_size = mmf_b;
			boolean isP506   = false;
			// If the handset ID from PhoneSystem appears in this string, the pmd sound set and its
			// size table replace the mmf ones, along with a different media type string.
			if ("HI14HI21KC21SA21TS21TS22CA14CA21SA22SN21MA21".indexOf(PhoneSystem.getID()) != -1) isP506 = true;

			if (isP506) {
				ext           = "pmd";		resource_size = pmd_b;
			}
			is = new DataInputStream(getClass().getResourceAsStream (ext));
			sound = new MediaResource[resource_size.length];
			for (int i=0, n=sound.length; i<n; i++) {
				byte [] buffer = new byte[resource_size[i]];
				is.readFully (buffer);
				if (isP506) {
					sound[i] = new MediaResource(buffer, "devcman");
				} else {
					sound[i] = new MediaResource(buffer, "devmfan");
				}
				++now;	repaint();
			}
			is.close();
		} catch (Exception e) {}
		
		
		player = new MediaPlayerBox (sound[0], 1);
		player.addMediaEventListener (this);

		// Restores the save, makes sure a run starts with at least 5 lives, and starts fresh
		// progress when nothing is cleared or no lives are left.
		load();
		if (def_life < 5) def_life = 5;
		if (clear_stage == 0 || life<=0)  data_delete();

		PhoneSystem.onDisplayBacklight();
		main_state = SCENE_TITLE;		stage_set();
		play  = 0;
		flag_loop = true;
		addCommand (exitCommand);
		for (long oldTime=System.currentTimeMillis(), time; ; ) {
			try {

			// Spins with yield until the loop is enabled and at least 100 ms have passed, which
			// gives roughly ten ticks per second.
			while (true) {
				Thread.yield();		if (flag_loop == false) continue;
				time = System.currentTimeMillis();
				if (time-oldTime < 100) continue;
				oldTime = time;
				break;
			}

			// Takes and clears the gathered presses under the same lock keyPressed uses, so a
			// press cannot be lost between the read and the reset.
			synchronized (this) {key = keyBuffer;	keyBuffer = 0;}
			wait++;

			// A repeat request from the media callback is used only when the tick made no request
			// of its own.
			if (play2!=-1) {
				if (play==-1) play = play2;
				play2 = -1;
			}
			// The player's resource is swapped only when the track changes, so repeating the same
			// track just restarts it.
			if (sound_on && play != -1) {
				if (sound_now != play) {
					MediaResource mediares = player.getResource();
                    			if (mediares != null) player.unsetResource(mediares);
					player.setResource (sound[play]);
				}
				player.play();		sound_now = play;
			}
			play = -1;

			// Title key. Ranking and credits go straight back to the title. Elsewhere, progress is
			// recorded first: leaving a stage other than stage 1 mid-play costs a life and can end
			// the run. Then a hint page shows before the title.
			if (TITLE_KEY) {
				pause_f = false;
				player.stop();
				if (main_state == SCENE_RANKING) {
					stage_num = 0; stage_set();
					main_state  = SCENE_TITLE;
					play  = 0;
				} else if (main_state == SCENE_CREDIT) {
					stage_num = 0; stage_set();
					main_state  = SCENE_TITLE;
					play  = 0;
					removeCommand (nullCommand);
					addCommand(exitCommand);
				} else {
					if (stage_num < 8 && !training_f) {
						if (main_state == SCENE_BAD_CLEAR || main_state == SCENE_GOOD_CLEAR || main_state == SCENE_CLEAR_SELECT) clear_stage = stage_num;
						else clear_stage = stage_num-1;

						if (stage_num != 1 && main_state == SCENE_MAIN) {
							if (life != 99) life--;
							if (life <= 0) data_delete();
						}
					}

					hint_t      = ( rand.nextInt() >>> 1 ) % ( str_hint.length>>2 );
					wait        = 0;
					next_scene  = SCENE_TITLE;
					main_state  = SCENE_HINT;
					removeCommand (nullCommand);
					removeCommand (restartCommand);
					removeCommand (pauseCommand);
					removeCommand (titleCommand);
				}
				TITLE_KEY = false;
			}

			if (main_state == SCENE_PROLOGUE) {

				// The bob runs only over ticks 21 to 140. SELECT before tick 80 jumps to tick 80
				// and switches to the short text timing.
				if (21 <= wait && wait <= 140) {
					if (heli_roll_f) heli_roll++; else heli_roll--;
					if (6 < heli_roll) heli_roll_f = false; else if(heli_roll < -4) heli_roll_f = true;
				}

				if ((key&KEY_SELECT)!=0 && wait<=79) {
					skip_f = true;
					wait   = 80;
				}

				// At tick 110 play begins: the pause command is offered, the tick counter restarts
				// and track 2 is queued.
				if (110 <= wait) {
					removeCommand (nullCommand);
					addCommand    (pauseCommand);
					key = 0;
					wait        = 0;
					main_state  = SCENE_MAIN;
					PhoneSystem.onDisplayBacklight();
					player.stop();
					play = 2;
				}
			}
			else if ((main_state == SCENE_TITLE || main_state == SCENE_MAIN) && pause_f) {
				// paused: only redraw
			}
			else if (main_state == SCENE_TITLE || main_state == SCENE_MAIN) {

				// In a stage, held keys are merged in so accelerating or braking continues while a
				// key stays down. The music switches between track 2 and track 3 as the avalanche
				// comes within or falls back beyond 100 units.
				if (main_f) { 
					key |= _keyBuffer;		

					if (sound_now == 2 && (pos_x-avalanche) < 100) {
						player.stop();	Thread.sleep (100);
						play = 3;
					} else if (sound_now == 3 && (pos_x-avalanche) >= 100) {
						player.stop();	Thread.sleep (100);
						play = 2;
					}
				} else if (select == 1) {
					// Resume starts the stage after the last one cleared. New game wipes the run
					// and sets renew to -1 and _renew to 4, so the first clear may claim any
					// ranking slot.
					if ((key & KEY_1) != 0 ) {		
						key = 0;
						stage_num = clear_stage + 1;		stage_set();
						main_state  = SCENE_PROLOGUE;
						player.stop();	Thread.sleep (100);
						play = 1;
						continue;
					} else if ((key & KEY_2) != 0 ) {		
						data_delete();
						key        = 0;
						stage_num = 1;
						renew = -1;	_renew = 4;
						stage_set();
						main_state  = SCENE_PROLOGUE;
						player.stop();	Thread.sleep (100);
						play = 1;
						continue;
					} else if ((key & KEY_0) != 0) {		
						select = 0;
					}
				} else if (select == 2) {
					// The lowest digit pressed chooses the stage, and it starts only if that
					// training stage is open.
					if (((key&KEY_1) != 0 || (key&KEY_2) != 0 || (key&KEY_3) != 0)
					 || ((key&KEY_4) != 0 || (key&KEY_5) != 0 || (key&KEY_6) != 0)
					 || ((key&KEY_7) != 0 || (key&KEY_8) != 0)) {	
						if ((key&KEY_1) != 0)      stage_num=1;
						else if ((key&KEY_2) != 0) stage_num=2;
						else if ((key&KEY_3) != 0) stage_num=3;
						else if ((key&KEY_4) != 0) stage_num=4;
						else if ((key&KEY_5) != 0) stage_num=5;
						else if ((key&KEY_6) != 0) stage_num=6;
						else if ((key&KEY_7) != 0) stage_num=7;
						else if ((key&KEY_8) != 0) stage_num=8;
						if (training[stage_num-1]) {
							training_f = true;
							key = 0;		stage_set();
							main_state  = SCENE_PROLOGUE;
							player.stop();	Thread.sleep (100);
							play = 1;
							continue;
						}
					} else if ((key & KEY_0) != 0) {		
						select = 0;
					}
				} else {
					// The wait >= 2 guards ignore digits in the first ticks after arriving at the
					// title, so a key used to leave the previous scene does not pick an item. With
					// nothing cleared, 1 starts a new game directly.
					if ((key & KEY_POUND_NO) != 0) {		
						draw_mode = !draw_mode;
					} else if (wait >= 2 && (key & KEY_1) != 0 ) {		
						if (clear_stage == 0) {
							data_delete();
							key = 0;
							stage_num = 1;
							renew = -1;	_renew = 4;
							main_state  = SCENE_PROLOGUE;
							stage_set();
							player.stop();	Thread.sleep (100);
							play = 1;
							continue;
						} else {
							key        = 0;
							select     = 1;
						}
					} else if (wait >= 2 && (key & KEY_2) != 0 ) {		
						key        = 0;
						select     = 2;
					} else if (wait >= 2 && (key & KEY_3) != 0 ) {		
						removeCommand (soundOnCommand);
						removeCommand (soundOffCommand);
						addCommand(titleCommand);
						wait     = 0;
						    scroll_f = true;
						key_scroll = false;
						    scroll = 4;
						    scroll_b = scroll * 120;
						create_rank_str();
						main_state = SCENE_RANKING;
						player.stop();	Thread.sleep (100);
						play  = 6;
						continue;
					}
				}

				// Physics. It also drives the title demo: there main_f is false, so the accelerate
				// branch below always runs and the demo rider speeds up with no input.
				pos_x_b = pos_x;
				pos_y_b = pos_y;
				state_b = state;

				angle_f = 0;
				int angle = x_to_angle(pos_x);
				if (10 < angle) angle_f = 1;
				else if (angle < -10) angle_f = 2;

				// Coasting downhill with no accelerate key, and no speed excess being worked off,
				// slowly gains speed.
				if (0 == slow_down) {
					if (((key&KEY_4) == 0 && (key&KEY_5) == 0) &&
					    (state == ST_NORMAL || state == ST_BANZAI || state==ST_WALK) && angle_f == 1 && 0 < vx) {

						accel_slope++;
						if ((accel_slope&0x3) == 0x3) vx++;
					} else accel_slope=0;
				}

				// An empty snowmobile on the ground loses one unit of speed per tick. Otherwise
				// any speed past the cap for this vehicle and slope is moved into slow_down; a ski
				// at 20 on a downhill capped at 18 gives slow_down 2.
				if (vehicle == V_MOBILE && mobile_fuel < 0 && (state!=ST_JUMP && state!=ST_LANDING)) {
					if (0 < vx) vx--;
					if (vx < 0) vx++;
				} else if (speed_max[vehicle*3+angle_f] < vx) {
					slow_down = vx - speed_max[vehicle*3+angle_f];
				} else if (vx < -speed_max[vehicle*3+angle_f]) {
					slow_down = vx + speed_max[vehicle*3+angle_f];
				}

				// Keys 4 and 5 accelerate and key 6 reverses, one unit every vehicle_data ticks.
				// Walking on foot downhill adds 1 each tick, and a snowmobile uphill only every
				// fifth tick.
				if (0 == slow_down) {
					if (main_f && (key&KEY_4)==0 && (key&KEY_5)==0 && (key&KEY_6)==0) accel_key = 0;
					else if (state!=ST_JUMP && state!=ST_LANDING) {
						accel_key++;
						
						if (vehicle == V_NONE) state = ST_WALK;
						if (accel_key % vehicle_data[vehicle*3+angle_f] == 0) {
							if (main_f && (key&KEY_4)==0 && (key&KEY_5)==0)
						         {if ((key&KEY_6)!=0) vx--;}
							else vx++;
						}
					}
				}

				// Pressing the opposite direction brakes one extra unit per tick, but not in the
				// air.
				if (0 < vx && ((key&KEY_6)!=0) && (state!=ST_JUMP && state!=ST_LANDING)) vx--;

				if (vx < 0 && (((key&KEY_4)!=0) || ((key&KEY_5)!=0)) && (state!=ST_JUMP && state!=ST_LANDING)) vx++;

				// After a dive, once landing_slow falls below 3, speed moves one unit toward 0
				// each tick it stays in ST_LANDING.
				if (state==ST_LANDING && 0 < landing_slow--) {
					if      (landing_slow<3 && vx<0) vx++;
					else if (landing_slow<3 && 0<vx) vx--;
				}
				// Stops the player from backing up past the start position at 128.
				if (pos_x  < (base_length<<2) && vx < 0) vx++;

				if (0 < jump_c) jump_c--;
				// A first jump press gives vy -10. A press after jump_c has run out mid-jump
				// switches to ST_LANDING. A held key repeats as a press, so holding through two
				// ticks dives.
				if (main_f && ((key&KEY_1)!=0 || (key&KEY_2)!=0 || (key&KEY_3)!=0) 
				       && stumble_c <= 0 && !crevasse_f) {
					if (state!=ST_JUMP && state!=ST_LANDING) {
						vy      = - jump_set;
						state   = ST_JUMP;
						jump_c  = 2;
					} else if (state==ST_JUMP && jump_c<=0) {
						state   = ST_LANDING;
						landing_slow = 10;
					}
				}

				if (vehicle==V_MOBILE && mobile_fuel <=0 && -1<=vx && vx<=1) vx = 0;
				// vx is recomputed from the real displacement so later steps and the next tick see
				// the distance actually moved.
				pos_x += vx;
				vx = pos_x  - pos_x_b;

				// Gravity per tick: 3 for the snowmobile and 2 otherwise.
				if (vehicle == V_MOBILE) vy += 3;
				else                 vy += 2;

				str_fuel_f = false;
				// The fuel digit appears at 100 or less, one step per 20 units: fuel 55 shows 3,
				// and 0 or less shows 0.
				if (main_f && vehicle==V_MOBILE) {
					mobile_fuel -= Math.abs(vx);
					if (mobile_fuel <= 0) {
						str_fuel   = "0"; str_fuel_f = true;
					} else if (mobile_fuel <= 20) {
						str_fuel   = "1"; str_fuel_f = true;
					} else if (mobile_fuel <= 40) {
						str_fuel   = "2"; str_fuel_f = true;
					} else if (mobile_fuel <= 60) {
						str_fuel   = "3"; str_fuel_f = true;
					} else if (mobile_fuel <= 80) {
						str_fuel   = "4"; str_fuel_f = true;
					} else if (mobile_fuel <=100) {
						str_fuel   = "5"; str_fuel_f = true;
					}
				}

				// Excess speed bleeds off one unit every third tick. It is dropped at once when
				// the slope under the player points the other way.
				if (slow_down > 0) {
					if (0<x_to_angle(pos_x)) slow_down = 0;
					if (wait % 3 == 0) {vx--;slow_down--;}
				} else if (slow_down < 0) {
					if (x_to_angle(pos_x)<0) slow_down = 0;
					if (wait % 3 == 0) {vx++;slow_down++;}
				}

				if (0<=stumble_c) stumble_c--;
				if (0 < landing_c) landing_c--;
				if (0 < str_bonus_c) str_bonus_c--;
				if (crevasse_f) fall_c++;
				if (0<=caution_c) caution_c--;

				// Objects are hit when they overlap the x range covered this tick, from pos_x - vx
				// to pos_x, within their half-width. This catches objects a fast player passes
				// between ticks.
				lodge_x = false;	hill_h = 0;
				for (int i=trap_offset; i<trap_data.length; i+=5) {
					int hitTrap = 0;	
					if (0<=vx) {
						if ((pos_x - vx < trap_data[i+1] + hit_scope[trap_data[i]<<1]) &&
						                  (trap_data[i+1] - hit_scope[trap_data[i]<<1] <= (pos_x ))){ hitTrap=1;	}
					} else if (vx<0) {
						if (((pos_x ) <= trap_data[i+1] + hit_scope[trap_data[i]<<1]) &&
						                  (trap_data[i+1]- hit_scope[trap_data[i]<<1] < (pos_x - vx))) {	hitTrap=1;	}
					}
					if (hitTrap!=0) {
						if (trap_data[i] == OB_LODGE) {
							lodge_x  = true;
							pos_lodge= trap_data[i+1];
						} else if (trap_data[i] == OB_HUMP) { 

							// A bump crossed at its centre at a ground speed above 3 puts the
							// player on that centre, so its peak height is used. The profile index
							// runs from 0 at the far edge; a kobu centred at 1000 with pos_x 995
							// gives index 14 and height 9.
							if ((pos_x - vx < trap_data[i+1]) && (trap_data[i+1] <= pos_x )
							    && lodge_y==false && 3<vx && (state!=ST_JUMP && state!=ST_LANDING)) {
								pos_x = trap_data[i+1];
							}
							int hit = (trap_data[i + 1] + hit_scope[OB_HUMP<<1]) - pos_x;
							if (0 <= hit && hit < kobu.length) {
								if (hill_h < kobu[hit]) hill_h = kobu[hit];
							}
						} else if (trap_data[i] == OB_CANYON) { 
							if ((pos_x - vx < trap_data[i+1]) && (trap_data[i+1] <= pos_x )
							 && lodge_y==false && 3<vx && (state!=ST_JUMP && state!=ST_LANDING)) {
								pos_x = trap_data[i+1];
							}
							int hit = (trap_data[i + 1] + hit_scope[OB_CANYON<<1]) - pos_x;
							if (0 <= hit && hit < oka.length) {
								if (hill_h < oka[hit]) hill_h = oka[hit];
							}
						}
						// The y test uses the object's ground height plus its offset and
						// half-height, checked over the vertical range moved this tick. Only a hit
						// on both axes calls trap_action.
						int hitY = 0;
						if (0<=vy) {
							if (((pos_y) - vy < x_to_h(trap_data[i+1]) + trap_data[i+2] + hit_scope[(trap_data[i]<<1)|1])){
							    if (((x_to_h(trap_data[i+1]) + trap_data[i+2] - hit_scope[(trap_data[i]<<1)|1])) <= (pos_y )) {hitY=1;}
							}
						} else if (vy<0) {
							if (((pos_y ) <= x_to_h(trap_data[i+1]) + trap_data[i+2] + hit_scope[(trap_data[i]<<1)|1])){
							    if (((x_to_h(trap_data[i+1]) + trap_data[i+2] - hit_scope[(trap_data[i]<<1)|1])) < ((pos_y) - vy)) {

								hitY=1;
							    }
							}
						}
						if (hitY != 0) trap_action(i);
						if (pos_x + 30 < trap_data[i+1]) break;
					}
				}

				pos_y  += vy;
				// The player lands on a lodge roof, 20 units above the ground at the lodge, only
				// when crossing that height going down this tick. This lets a player walk under a
				// roof without landing on it.
				if (lodge_x && !crevasse_f && 0<=vy && pos_y > (x_to_h(pos_lodge) - 20) && pos_y_b <= (x_to_h(pos_lodge) - 20)) {
					pos_y   = x_to_h(pos_lodge) - 20;
					pos_y_b = pos_y;
					if (state == ST_JUMP || state == ST_LANDING) {
						landing_c = 2;	 _land_x = pos_x;   _hill_h = hill_h;

					}
					lodge_y = true;
					state   = ST_WALK;
				} else if(pos_y >= x_to_h(pos_x) - hill_h) {
					if (!crevasse_f && (crevasse_c == -1 || hill_h != 0)) {
						lodge_y  = false;
						pos_y   = x_to_h(pos_x) - hill_h;
						if ((state == ST_JUMP || state == ST_LANDING) && crevasse_c == -1) {
							landing_c = 2;	_land_x = pos_x;    _hill_h = hill_h;
						}
						state   = ST_WALK;
					} else if (0<vy) {
						
						if (!crevasse_f){ player.stop();	play=9;}
						crevasse_f = true;

						if (0 < vx) {
							vx--;
							if (crevasse_p[crevasse_c]+base_length < pos_x ) pos_x = crevasse_p[crevasse_c]+base_length;
						} else if (vx < 0) {
							vx++;
							if (pos_x  < crevasse_p[crevasse_c]) pos_x = crevasse_p[crevasse_c];
						}
					}
				} else {
					if (state != ST_LANDING) state   = ST_JUMP;
				}
				vy = pos_y - pos_y_b;

				// The crevasse under the player is found after the move, so the next tick's ground
				// test uses the new position.
				crevasse_c = -1;
				for (int i=0; i<crevasse_p.length; i++) {
					if (crevasse_p[i] <= pos_x && pos_x <= crevasse_p[i]+base_length) {
						crevasse_c = i;
						break;
					}
				}

				// Keys 7 to 9 drop the vehicle. The str_bonus_c check skips the tick of a pickup,
				// because key 8 also switches vehicles in trap_action.
				if (main_f && str_bonus_c != 5 && (
				   ((key&KEY_7) != 0) || ((key&KEY_8) != 0) || ((key&KEY_9) != 0))) {
					if (state == ST_JUMP || state == ST_LANDING) state = ST_JUMP;
					else                                         state = ST_WALK;
					slow_down = 0;
					vehicle = V_NONE;
				}

				// On foot the walk frame cycles 0 to 5. A vehicle's state follows the slope:
				// ST_WALK when moving downhill, ST_BANZAI when moving uphill.
				if (vehicle == V_NONE) {
					if (state == ST_WALK) step = wait%6;
					else                     step = 0;
				} else {
					step = 0;
					if (state != ST_JUMP && state != ST_LANDING) {
						if (angle_f == 0) {
							state = ST_NORMAL;
						} else if (angle_f == 1) {
							if (0 < vx) state = ST_WALK;
							else        state = ST_BANZAI;
						} else if (angle_f == 2) {
							if (0 < vx) state = ST_BANZAI;
							else        state = ST_WALK;
						}
					}
				}

				if (vx == 0 && (state != ST_JUMP && state != ST_LANDING)) {state=ST_NORMAL; step=0;}
				// Looks 16 times vx ahead. A slope steeper than 30 units per segment, or a kobu,
				// oka or crevasse within the 32 units before that point, raises a 10-tick warning.
				if (main_f) {
					if (caution_c < 0 && 0 < vx) {
						caution_t = -1;
						angle = x_to_angle(pos_x + (vx << 4));
						if (30 < angle)       {caution_c=10;caution_t=4;} 
						else if (angle < -30) {caution_c=10;caution_t=3;} 
						for (int i=trap_offset; i<trap_data.length; i+=5) {
							if ((pos_x  + (vx << 4) - base_length < trap_data[i+1]) &&
							    (trap_data[i+1] < pos_x + (vx << 4))) { caution_c = 10;
								
								if      (trap_data[i] == OB_HUMP) {caution_t=0; break;}
								else if (trap_data[i] == OB_CANYON){caution_t=1;break;}
								else if (trap_data[i] == 11)  {caution_t=2;break;}
								caution_t=-1;
							}
							if (pos_x  + 100 < trap_data[i+1]) break;
						}
					}
				}

				// Finds the last threshold at or behind the player. Entering a new segment leaves
				// catch-up mode. When the gap grows past avalanche_data2[0], the front jumps to
				// avalanche_data2[1] behind the player and keeps pace at the player's speed plus
				// the bonus.
				if (main_f) {
					int i=0;
					while(avalanche_data[i] <= pos_x ) {
						if (avalanche_s!=i+1) {
							avalanche_s = i+1;		avalanche_f = false;
						}
						if ((i+=2) >= avalanche_data.length) break;
					}

					if (avalanche_f) avalanche += ava_speed + avalanche_data2[2];
					else             avalanche += avalanche_data[avalanche_s];

					if (avalanche_data2[0] < (pos_x - avalanche)) {
						avalanche = pos_x  - avalanche_data2[1];
						if (0 < vx + avalanche_data2[2]) ava_speed = vx;
						else                             ava_speed = - avalanche_data2[2] + 1;
						avalanche_f = true;
					}
				}

				// The gap between 7 and 8 keeps the link from flickering at the edge.
				if (8 < vx) rescued_link = true;
				else if (vx < 7) rescued_link =false;

				if (!rescued_link && vx != 0) rescue_step++;
				RescuedStatus(vx, vy);

				// Once the cooldown has passed, the last follower is lost when the avalanche front
				// passes its world x (pos_x minus twice its offset). Its screen x is stored in its
				// slot for drawing, and kinds 0 and 1 cost 500, kinds 2 and 3 cost 250.
				if (failure_c-- < 0 && 0 < rescue_n &&  (pos_x  - (rescued_data[ ((rescue_n-1)<<2)|1] << 1) < avalanche)
				 && screen_x  < avalanche) {
					rescued_data[((rescue_n-1)<<2)|1] = width - (avalanche-screen_x) + (vx<<2);
					rescue_n--;
					str_rescue = "" + rescue_n + "/" + _norma;
					failure_c   = 10;

					if (rescued_data[rescue_n<<2]==0 || rescued_data[rescue_n<<2]==1) {
						_score -= 500;
						str_bonus = "-500pt";
					} else if (rescued_data[rescue_n<<2]==2 || rescued_data[rescue_n<<2]==3) {
						_score -= 250;
						str_bonus = "-250pt";
					}
					player.stop();	play=9;
					
					str_bonus_c = 5;
				}
				// One tick before the cooldown ends, the first person record of the lost kind
				// whose offset is not already -512 gets -512. That keeps it out of the collision
				// and drawing range, but the clear scene counts it as left behind.
				if (failure_c == 1) {
					for (int i=0; i<trap_data.length; i+=5) {
						if (trap_data[i]-4 == rescued_data[rescue_n<<2] && trap_data[i+2] != -512) {
							trap_data[i+2] = -512;
							break;
						}
					}
				}

				// The camera leads by 2 * vx and sits halfway between the player and the ground,
				// 20 units up. At vx 5 the player is drawn at x 120 - (60 + 10) = 50, leaving more
				// room on the side it travels toward.
				camera_x   =  pos_x  + (vx << 1) - (width >> 1);
				camera_y   = (pos_y  + x_to_h(pos_x) >> 1) - 20 - (height >> 1);
				screen_x   =  pos_x  - (width >> 1)- (vx << 1);
				_pos_x     =  pos_x  - camera_x;
				_pos_y     =  pos_y  - camera_y;
				_slope_base=  screen_x >> 5;
				_slope_pit = (screen_x &  0x1F);

				if (screen_x - 20 < avalanche) {
					_ava_x = width - (avalanche - camera_x) - (vx<<2);
					_ava_y = x_to_h(avalanche) - camera_y + 5;
				}
				if (draw_mode) {
					for (int i=0; i<width; i++) {
						_slope[i] = x_to_h(screen_x + i)-camera_y;
					}
				}

				// Skips records already behind the right screen edge, counting their half-width.
				for (trap_offset=0; trap_offset<trap_data.length; trap_offset+=5) {
					if (screen_x - hit_scope[trap_data[trap_offset] << 1] < trap_data[trap_offset+1]) break;
				}
				// Converts nearby object positions to the mirrored screen, adding the same 4 * vx
				// lead, and stops 320 units ahead.
				for (int i=trap_offset; i<trap_data.length; i+=5) {
					trap_data[i+3] = width - ((trap_data[i+1] - (camera_x)) + (vx << 2));
					trap_data[i+4] = x_to_h(trap_data[i+1]) + trap_data[i+2] - (camera_y);
					if (screen_x + 320 < trap_data[i+1]) break;
				}

				if (main_f) {
					_now_t += 128L;

					// Formats the time as minutes'seconds.hundredths with zero padding. 83456 ms
					// gives 45, then 23.45, then 1'23.45, padded to 01'23.45.
					str_time = ""+ (_now_t%1000/10);
					if (str_time.length() < 2) str_time = "0" + str_time;
					str_time = "" + ((_now_t/1000)%60) + "." + str_time;
					if (str_time.length() < 5) str_time = "0" + str_time;
					str_time = "" + ((_now_t/1000)/60)  + "'" + str_time;
					if (str_time.length() < 8) str_time = "0" + str_time;
					if      (_vx < vx << 2) {_vx+=2;}
					else if (vx << 2 < _vx) {_vx-=2;}
					str_speed = "" + (_vx) + "km/h";
				}

				if (main_f) {
					// The goal is 350 units before the course end and must be reached on the
					// ground. The clear bonus follows the rescue percentage: 3 of 4 people is 75
					// percent and earns 3000. Lives, unlocks, ranking and save are all updated
					// here.
					if ((stage_data.length << 5) - 350 < pos_x && state != ST_JUMP && state!=ST_LANDING) {
						str_time  = "所要時間 " + str_time;
						str_rescue= "救助人数 " + rescue_n + "人";

						if (vehicle == V_BOX) {
							_score += 200;
							str_bonus = "+200pt";
							str_bonus_c = 5;
						} else if (vehicle == V_SKI) {
							_score += 500;
							str_bonus = "+500pt";
							str_bonus_c = 5;
						} else if (vehicle == V_MOBILE) {
							_score += 1000;
							str_bonus = "+1000pt";
							str_bonus_c = 5;
						}

						if (stage_num == 4) {if(def_life<6)def_life=6;}
						else if(stage_num==5){if(def_life<7)def_life=7;}
						else if(stage_num==6){if(def_life<99)def_life=99;}
						else if(stage_num==7){if(def_life<99)def_life=99;}
						else if(stage_num==8){if(def_life<99)def_life=99;}

						state_b     = ST_WALK;		       
						int per = (rescue_n*100/_norma);

						if      (per == 100) score_f = 10000;
						else if (90 <= per)  score_f = 5000;
						else if (70 <= per)  score_f = 3000;
						else if (50 <= per)  score_f = 1000;
						else if (30 <= per)  score_f = 500;
						else                 score_f = 0;

						_score += score_f;
						training[stage_num-1] = true;
						if (!training_f) {
							_percentage[stage_num-1] = per;		_total_s += _score;		_total_t += _now_t;
						}
						rank_in();
						wait        = 0;
						if (_norma != rescue_n) {	

							str_score   = "得点 " + _score + "pt";
							main_state  = SCENE_BAD_CLEAR;
						} else {
							// A full rescue shows the score without the bonus, which the clear
							// scene then counts in, and grants a life unless lives are unlimited.
							str_score   = "得点 " + (_score - score_f) + "pt";
							main_state  = SCENE_GOOD_CLEAR;
							if (def_life!=99) life++;
						}
						clear_stage = stage_num;
						// After stage 8 the run progress is wiped before saving, so the save keeps
						// only the ranking, settings and unlocked stages.
						if (8 <= stage_num) data_delete();
						if (!training_f) save();
						player.stop();	play  = 4;

						removeCommand (pauseCommand);
						removeCommand (restartCommand);
						addCommand(nullCommand);
					} else if (crevasse_f && 10 < fall_c) {
						if (life != 99 && !training_f) life--;
						player.stop();	play=5;
						wait          = 0;
						main_state    = SCENE_GAMEOVER;
						removeCommand (pauseCommand);
						removeCommand (restartCommand);
						removeCommand (titleCommand);
						addCommand(nullCommand);
					} else if (pos_x  < avalanche) {
						if (life != 99 && !training_f) life--;
						player.stop();	play=5;
						wait          = 0;
						main_state    = SCENE_GAMEOVER;
						removeCommand (pauseCommand);
						removeCommand (restartCommand);
						removeCommand (titleCommand);
						addCommand(nullCommand);
					}
				}

				// Past 128 units before the course end the rider returns to the start. A vy of
				// 10000 makes the next ground test put it back on the ground. Stages normally
				// reach their goal first, so this mainly keeps the title demo looping.
				if ((stage_data.length<<5) -(base_length<<2) < pos_x) {
					pos_x = (base_length<<2);
					pos_y = 0;	vy = 10000;
				}
			}

			else if (main_state == SCENE_BAD_CLEAR) {

				// Keys pressed during the results (ticks 111 to 149) skip to the leaving part.
				// From tick 180 a key moves on to the post-clear menu.
				step++;

				if (0 < str_bonus_c) str_bonus_c--;
				if (wait == 70) {player.stop();	play = 8;}

				if (key != 0) {
					if (110 < wait && wait < 150) {
						wait = 150;
					} else if (180 <= wait) {
						wait        = 0;
						main_state  = SCENE_CLEAR_SELECT;
					}
				}

				if (150 <= wait) {
					if (heli_roll_f) heli_roll++; else heli_roll--;
					if (5 < heli_roll) heli_roll_f = false; else if(heli_roll < -5) heli_roll_f = true;
				}

				if (wait < 75 && state == ST_WALK) {
					if (vehicle==V_NONE) {
						step = (wait%6);
					} else  {

						step = 0;
					}
				}
				if (!rescued_link && vx != 0) rescue_step++;
				RescuedStatus(vx, vy);
			}

			else if (main_state == SCENE_GOOD_CLEAR) {

				// From tick 130 the bonus moves into the shown score at 100 per tick. SELECT
				// finishes the count at once, and any key from tick 231 moves on.
				step++;

				if (0 < str_bonus_c) str_bonus_c--;
				if (wait == 70) {player.stop();	play = 8;}
				if (130 <= wait) {
					if (0<score_f) score_f-=100;
					str_score = "得点 " + (_score-score_f) + "pt";
				}

				if (key != 0 && 231<=wait) {
					wait        = 0;
					main_state  = SCENE_CLEAR_SELECT;
				}

				if ((key&KEY_SELECT)!=0 && 130<=wait && wait<230) {
						score_f = 0;
					wait    = 230;
				}

				if (wait < 75 && state == ST_WALK) {
					if (vehicle==V_NONE) {
						step = (wait%6);
					} else  {

						step = 0;
					}
				}
				if (!rescued_link && vx != 0) rescue_step++;
				RescuedStatus(vx, vy);

			} 

			else if (main_state == SCENE_CLEAR_SELECT) {
				// The post-clear menu: training returns to the title, stage 8 runs the credits
				// before the new-record or ranking screen, 1 starts the next stage, and 2 quits
				// through a hint page.
				step++;
				if (training_f) {
					if (key!=0) {
						stage_num = 0;		stage_set();
						main_state  = SCENE_TITLE;
						player.stop();	play  = 0;
					}
				} else if (8 <= stage_num) {
					if (key!=0) {
						create_rank_str();
						key_scroll = false;
						main_state = SCENE_CREDIT;
						if (renew == -1) {
							    scroll_f = true;
							    scroll = 4;
							    next_scene = SCENE_RANKING;
						} else {
							    scroll_f = false;
							    scroll = renew;
							    next_scene = SCENE_NEW_RECORD;
						}
						scroll_b = scroll * 120;
						       step = -1;
						for (int i = 0; i < staff_c.length; i++) {
							staff_c[i] = 0;
						}
						player.stop();	play  = 10;
					}
				} else if ( (key&KEY_1)!=0) {
					stage_num++;		stage_set();
					main_state  = SCENE_PROLOGUE;
					player.stop();	play = 1;
				} else if((key&KEY_2)!=0) {
					wait        = 0;
					hint_t      = ( rand.nextInt() >>> 1 ) % ( str_hint.length>>2 );
					next_scene  = SCENE_TITLE;
					main_state  = SCENE_HINT;
					removeCommand (titleCommand);
				}
			} 

			else if (main_state == SCENE_HINT) {

				// The hint page waits for any key, then goes to the title or to the scene stored
				// in next_scene.
				if (key != 0) {
					if (next_scene == SCENE_TITLE) {
						stage_num       = 0;	stage_set();
						main_state  = next_scene;
						player.stop();	play  = 0;
					} else {
						create_rank_str();
						wait        = 0;
						main_state = next_scene;
						player.stop();
						if (main_state == SCENE_RANKING) play = 6;
						addCommand(exitCommand);
						addCommand(titleCommand);
					}
				}
			} 

			else if (main_state == SCENE_RANKING) {


				// In automatic mode, arriving at entry 0 or 4 aims at the other end after a
				// 10-tick pause. Any up or down press ends automatic mode and takes the entry
				// currently shown.
				if (0 < scroll_c) scroll_c--;
				if ((key & KEY_UP) != 0) {
					scroll--;		key_scroll = true;
				} else if ((key & KEY_DOWN) != 0) {
					scroll++;		key_scroll = true;
				}

				if (scroll_f) {
					if (scroll * 120 == scroll_b) {
						if (scroll==0) scroll=4;
						else if(scroll==4) scroll=0;
						scroll_c = 10;
					}
					if ((key & KEY_UP) != 0 || (key & KEY_DOWN) != 0) {
						scroll   = scroll_b/120;
						scroll_f = false;
					}
				}

				if (scroll < 0) scroll = 0;
				else if (4 < scroll) scroll = 4;

				// Key scrolling moves 8 units per tick after first stepping down to a multiple of
				// 8. Automatic scrolling moves 4, so crossing from entry 4 to 0 takes 480 / 4 =
				// 120 ticks.
				if (key_scroll) {

					if ((scroll_b & 0x07) != 0) scroll_b--;	
					if (scroll_b < scroll * 120) scroll_b+=8;
					else if (scroll * 120 < scroll_b) scroll_b-=8;
				} else if (0 == scroll_c) {

					if (scroll_b < scroll * 120) scroll_b+=4;
					else if (scroll * 120 < scroll_b) scroll_b-=4;
				}
			} 

			else if (main_state == SCENE_CREDIT) {

				// The last page waits for a key and its lines stop ageing at 15. Earlier pages
				// turn every 40 ticks, and each line's age restarts at -i so the lines appear one
				// tick apart.
				if (step == str_staff.length / 6 - 1) {
					
					if (key != 0) {
						player.stop();
						wait        = 0;
						main_state = next_scene;
						if (main_state == SCENE_RANKING) play = 6;
						removeCommand (nullCommand);
						addCommand(exitCommand);
					}
				}

				for (int i = 0; i < staff_c.length; i++) {
					staff_c[i]++;
					if (step == str_staff.length / 6 - 1 && 15 <= staff_c[i]) {
						staff_c[i] = 15;
					}
				}

				if (wait % 40 == 1 && step < str_staff.length / 6 - 1) {
					step++;
					for (int i = 0; i < staff_c.length; i++) {
						staff_c[i] = -i;
					}
	                	PhoneSystem.onDisplayBacklight();
				}

				// Flakes drift -1, 0 or 1 units sideways and fall one unit per tick. Past y 130 a
				// flake restarts at y -5 with a random x from 10 to 110 and an even phase from 0
				// to 14.
				for (int i = 0; i < snow_effect.length; i += 3) {
					snow_effect[i ] += rand.nextInt()%2;
					snow_effect[i+1]++;
					snow_effect[i+2]++;
					if (15 < snow_effect[i+2]) {
						snow_effect[i+2] = 0;
					}
					if (snow_effect[i+1] > 130) {
						snow_effect[i+0] = 10 + ( rand.nextInt() >>> 1 ) % 101;
						snow_effect[i+1] = -5;
						snow_effect[i+2] = ( rand.nextInt() >>> 1 ) & 0x0E;
					}
				}
			} 

			else if (main_state == SCENE_NEW_RECORD) {
				if (10 <= wait) {
					wait       = 0;
					main_state = SCENE_RANKING;
					player.stop();	play = 6;
				}
			} 

			else if (main_state == SCENE_GAMEOVER) {
				if (5 <= wait) {

					// Out of lives, a key wipes the run and goes through a hint page to the
					// ranking, or to the new-record screen when this run placed. Otherwise 1
					// retries the same stage and 2 quits to the title, keeping cleared stages.
					if (life <= 0 && !training_f) {
						if (key!=0) {
							player.stop();
							create_rank_str();		data_delete();
							hint_t      = ( rand.nextInt() >>> 1 ) % ( str_hint.length>>2 );
							key_scroll = false;
							if (renew == -1) {
								   scroll_f = true;
								   scroll = 4;
								   next_scene = SCENE_RANKING;
							} else {
								   scroll_f = false;
								   scroll = renew;
								   next_scene = SCENE_NEW_RECORD;
							}
							   scroll_b = scroll * 120;
							wait        = 0;
							main_state = SCENE_HINT;
							removeCommand (titleCommand);
							removeCommand (nullCommand);
						}
					}else if ((key & KEY_1) != 0) {
						stage_set();
						main_state      = SCENE_PROLOGUE;
						player.stop();	play  = 1;
					} else if((key & KEY_2) != 0) {
						if (!training_f) clear_stage = stage_num-1;
						stage_num       = 0;
						hint_t      = ( rand.nextInt() >>> 1 ) % ( str_hint.length>>2 );
						next_scene  = SCENE_TITLE;
						main_state       = SCENE_HINT;
					}
				}
			} 

			else if (main_state == SCENE_EXIT) {
				return;
			}

			} catch (Exception e){}
			repaint ();
			serviceRepaints ();
		}
	}

	
	/**
	 * Moves the followers as a chain. The first one's offset is the clamped velocity, and each
	 * later one adds the velocity to the previous offset and copies its frame. At vx 5 and vy 2
	 * the offsets are (5, -2), then (10, -4), so the line stretches with speed.
	 */
	public final void RescuedStatus (int vx, int vy) {

		if (8 < vx) vx = 8;
		if (8 < vy) vy = 8;
		else if (vy < -8) vy = -8;

		for (int i = rescue_n-1<<2; i >= 0; i-=4) {
			if (i == 0) {
				rescued_data[i + 1] = vx;
				rescued_data[i + 2] = -vy;
				// Linked followers take a pose by slope. Airborne followers use frame 1, and
				// walking ones cycle frames 6 to 11 by rescue_step.
				if       (rescued_link) {
					if      (angle_f == 1) rescued_data[i + 3] = 4;
					else if (angle_f == 2) rescued_data[i + 3] = 3;
					else                   rescued_data[i + 3] = 2;
				} else if(state_b == ST_LANDING || state_b == ST_JUMP) {
					rescued_data[i + 3] = 1;
				} else {
					rescued_data[i + 3] = 6;
					rescued_data[i + 3] += (rescue_step % 6);
				}
			} else {
				rescued_data[i + 1] = rescued_data[i+1-4] + vx;
				rescued_data[i + 2] = rescued_data[i+2-4] - vy;
				rescued_data[i + 3] = rescued_data[i+3-4];
			}
		}
	}

	
	/**
	 * Builds the ranking text. Each slot gets two lines of four stage percentages, each padded to
	 * five characters (7 becomes three spaces then 7%, 100 becomes a space then 100%), and a time
	 * in the HUD format.
	 */
	public final void create_rank_str(){
		for (int i=0; i<5; i++){
			str_no[i] = "- No."+(i+1)+" -";
			for (int j=0; j<2; j++) {
				str_per[i*2+j] = "";
				for (int k=0; k<4; k++) {

					String per = " "+percentage[(i<<3)|(j<<2)|k]+"%";

					if (per.length() < 4) per = " " + per;
					if (per.length() < 5) per = " " + per;
					str_per[i*2+j] = str_per[i*2+j] + per;
				}
			}
			str_pt[i] = ""+score[i]+"pt";

			str_clear_time[i] = "" + (time[i]%1000/10);
			if (str_clear_time[i].length() < 2) str_clear_time[i] = "0" + str_clear_time[i];
			str_clear_time[i] = "" + ((time[i]/1000)%60) + "." + str_clear_time[i];
			if (str_clear_time[i].length() < 5) str_clear_time[i] = "0" + str_clear_time[i];
			str_clear_time[i] = "" + ((time[i]/1000)/60)  + "'" + str_clear_time[i];

			if (str_clear_time[i].length() < 8) str_clear_time[i] = "0" + str_clear_time[i];
		}
	}

	
	/**
	 * Resets the current run only: cleared stage, totals, percentages and lives. The ranking and
	 * the unlocked training stages stay.
	 */
	public final void data_delete(){
		int i;
		clear_stage               = 0;	
		_total_t                  = 0;
		_total_s                  = 0;	
		for (i=0; i<_percentage.length; i++) _percentage[i] = 0;
		life = def_life;
	}

 	
	/**
	 * Applies a hit with object record index. Rocks knock the player off a vehicle and start a
	 * stumble, or on foot cut speed above 4 by 3. People join the chain. Vehicles are mounted on
	 * foot, or swapped while riding only if key 8 is held.
	 */
	public final void trap_action (int index) {
		if (trap_data[index] == OB_CRAG) {
			if (stumble_c<0) {
				if (vehicle != V_NONE) {
					stumble_c = 5;
					vehicle   = V_NONE;
					state     = ST_WALK;
				} else {
					if (4<vx) {
						vx-=3;
						stumble_c = 5;
					} else if(vx<-4) {
						vx+=3;		stumble_c = 5;
					}
				}
			}
		} else if(4 <= trap_data[index] && trap_data[index] <= 7) {
			// The pre-increment makes the new count's last slot, (rescue_n - 1) * 4, hold the
			// person's kind. Kinds from codes 4 and 5 score 1000, and the others 500.
			rescued_data[++rescue_n-1<<2] = trap_data[index]-4;
			str_rescue = ""+rescue_n+"/"+_norma;
			if (trap_data[index] == 4 || trap_data[index] == 5) {
				_score += 1000;
				str_bonus = "+1000pt";
			} else { 
				_score += 500;
				str_bonus = "+500pt";
			}
			str_bonus_c = 5;
			// A y offset of -1024 puts the record far above the ground, so it no longer collides,
			// and the clear scene no longer counts it as left behind.
			trap_data[index + 2] = - (base_length << 5);
		} else if(8 <= trap_data[index] && trap_data[index] <= 10) {
			if (vehicle == V_NONE) {
				_score += 100;
				str_bonus = "+100pt";
				str_bonus_c = 5;
				if (trap_data[index] == 8) {
					vehicle = V_BOX;
				} else if (trap_data[index] == 9) {
					vehicle = V_SKI;
				} else if (trap_data[index] ==10) {
					vehicle = V_MOBILE;
					mobile_fuel= 1000;
				}
				trap_data[index + 2] = - (base_length << 5);
			} else {
				if ((key&KEY_8)!=0       ) {
					_score += 200;
					str_bonus = "+200pt";
					str_bonus_c = 5;
					if (trap_data[index] == 8) {
						vehicle = V_BOX;
					} else if (trap_data[index] == 9) {
						vehicle = V_SKI;
					} else if (trap_data[index] ==10) {
						vehicle = V_MOBILE;
						mobile_fuel= 1000;
					}
					trap_data[index + 2] = - (base_length << 5);
				}
			}
		}
	}

	
	/**
	 * Places the run totals in the top five. renew becomes the first slot with a lower score, and
	 * slots from renew through _renew shift down one, with the displaced entry carried along. For
	 * example, a first clear placing at 2 shifts slots 2 to 4. A later clear placing at 1 has
	 * _renew 2, so it shifts only 1 to 2 and overwrites the run's old entry.
	 */
	public final void rank_in(){
		long tmpT     = _total_t;
		int  tmpS     = _total_s;
		int [] tmpP   = new int[8];
		for (int i=0; i<tmpP.length; i++) tmpP[i] = _percentage[i];
		if (renew!=-1) _renew = renew;
		for (int i=0; i<score.length; i++) {
			if(score[i] < tmpS) {
				renew = i;
				break;
			}
		}
		if(0<=renew) {
			int[] q = new int[8];
			for (int i=renew; i<=_renew; i++){
				long t          = time[i];
				time[i]       = tmpT;
				tmpT          = t;
				int s           = score[i];
				score[i]      = tmpS;
				tmpS          = s;
				for (int j=0; j<tmpP.length; j++) {
					q[j]           = percentage[(i<<3)|j];
					percentage[(i<<3)|j] = tmpP[j];
					tmpP[j]        = q[j];
				}
			}
		}
	}

	
	/**
	 * Rebuilds everything for stage_num: resets player and scene state, loads terrain, objects and
	 * avalanche data, then precomputes the camera and the first frame. Stage 0 builds a random
	 * demo course with a fixed object list.
	 */
	public final void stage_set() {

		int [] 	stage_0	= {0,300,0,0,0,1,600,-5,0,0,2,900,0,0,0,3,1200,0,0,0,2,1500,0,0,0,0,2000,0,0,0,0,2100,0,0,0,1,2500,-5,0,0,3,3000,0,0,0};	

		state          = ST_NORMAL;	vx             = 0;			
		_vx            = 0;			    vy             = 10000;		
		accel_slope    = 0;			    accel_key      = 0;		
		slow_down      = 0;			
		vehicle          = V_NONE;                       step           = 0;			
		rescue_step    = 0;			rescue_n       = 0;			
		avalanche      = 0;			avalanche_s    = 1;			
		avalanche_f    = false;		crevasse_c     = -1;		
		crevasse_f     = false;	    failure_c      =  0;		    
		lodge_y        = false;		
		caution_c      =-1;			   caution_t      = -1;
		_norma	      = 0;			_score	        = 0;			
		skip_f         = false;		heli_roll      = 0;			
		heli_roll_f    = true;		    select         = 0;			
		stumble_c      = -1;		trap_offset    = 0;			
		rescued_link   = false;		pause_f        = false;	    
		str_bonus_c    = 0;			str_fuel_f     = false;		
		fall_c         = 0;			_now_t         = 0;			
		if      (stage_num == 0) {
			main_f = false;     training_f = false;

		} else                   main_f = true;
		_slope         = new int[width]; 
		stage_data     = null;
		trap_data      = null;
		avalanche_data = null;
		avalanche_data2= null;

		int starter=5;
		if (stage_num == 0) {
			stage_data = new int[100];
			// Each demo segment step is a random 0 to 31 added to 0, before the summing pass below
			// turns steps into heights.
			for (int i=0; i<stage_data.length; i++){stage_data[i] += (( rand.nextInt() >>> 1) & 0x1F);}
			trap_data = stage_0;
		} else {
			try {
				// The course resource starts with an int this code skips. Each stage is then four
				// blocks of a count and that many ints: height steps, objects, avalanche pairs and
				// avalanche settings. Earlier stages are skipped by those counts.
				DataInputStream dis=Connector.openDataInputStream ("resource:///course");
				dis.readInt();
				for (int i=0; i<stage_num-1; i++) {
					for (int loop=0; loop<4; loop++) dis.skip( dis.readInt()*4 );
				}

				int i             = dis.readInt();
				// The steps get five leading and twelve trailing padding entries, which are set to
				// zero below, so the course starts and ends flat.
				stage_data        = new int[i + starter + 12];
				for (int j=0; j<i; j++) stage_data[j + starter] = dis.readInt();
				i             = dis.readInt();
				trap_data     = new int[i];
				for (int j=0; j<i; j++) trap_data[j]     = dis.readInt();
				i             = dis.readInt();
				avalanche_data= new int[i];
				for (int j=0; j<i; j++) avalanche_data[j]= dis.readInt();
				i             = dis.readInt();
				avalanche_data2=new int[i];
				for (int j=0; j<i; j++) avalanche_data2[j]=dis.readInt();
				dis.close();
			} catch (Exception e) {}
		}
		// Object x values are shifted by the five padding segments (160 units) so they line up
		// with the padded terrain.
		for (int i=0; i<trap_data.length; i+=5) {
			trap_data[i+1] += (starter << 5);
		}
		for (int i=0; i<trap_data.length; i+=5) {
			if (4<=trap_data[i] && trap_data[i]<=7)  {
				_norma++;
			}
		}
		if (_norma == 0) _norma=1;

		// One spare slot is kept past _norma. paint reads slot rescue_n when showing a lost
		// follower.
		rescued_data = new int[(_norma+1) << 2];
		if (stage_num == 0) {
			for (int i=0; i<5; i++) {
				stage_data[i] = 10;
			}
			for (int i=0; i<5; i++) {
				stage_data[stage_data.length - i - 1] = 10;
			}
		} else {
			for (int i=0; i<starter; i++) {
				stage_data[i] = 0;
			}
			for (int i=0; i<12; i++) {
				stage_data[stage_data.length - i - 1] = 0;
			}
		}

		// A running sum turns the per-segment steps into absolute heights.
		for (int i=1; i<stage_data.length; i++) {
			stage_data[i]+=stage_data[i-1];
		}
		
		for (int i=0; i<rescued_data.length; i+=4) {
			rescued_data[i+3] = -1;
		}

		// type 11 marks a crevasse; align it to the slope grid
		int crevasse_n = 0;
		// Crevasse x values are rounded down to a segment boundary, so 1000 becomes 992. The
		// crevasse then covers whole segments, which the outline and minimap skip.
		for (int i=0; i<trap_data.length; i+=5) {
			if (trap_data[i] == 11) {
				trap_data[i+1] -= (trap_data[i+1] & (base_length-1));
				crevasse_n++;
			}
		}
		if (crevasse_n != 0) {
			crevasse_p = new int[crevasse_n];
			crevasse_n = 0;
			for (int i=0; i<trap_data.length; i+=5) {
				if (trap_data[i] == 11) crevasse_p[crevasse_n++] = trap_data[i+1];
			}
		} else {
			crevasse_p    = new int[1];
			crevasse_p[0] =-100;
		}

	    if (training_f) str_prlg1 = "練習ｽﾃｰｼﾞ " + stage_num;
	    else            str_prlg1 = "レスキュー " + stage_num;
	    str_prlg2 = "遭難者" + _norma + "人";
	    if (life != 99) str_chance= "ﾁｬﾝｽはあと" +life + "回";
	    else		    str_chance= "ﾁｬﾝｽはあと∞回";

		str_time     = "00'00.00";
		str_speed    = "0km/h";
		str_rescue   = "" + rescue_n + "/" + _norma;
		pos_x        = (base_length << 2);
		pos_y        = x_to_h(pos_x);
		pos_x_b      = pos_x;    
		pos_y_b      = pos_y;
		camera_x     =  pos_x + (vx << 1) - (width >> 1);
		camera_y     = (pos_y + x_to_h(pos_x) >> 1) - 20 - (height >> 1);
		screen_x     =  pos_x - (width >> 1);
		_pos_x       =  pos_x - camera_x;
		_pos_y       =  pos_y - camera_y;
		_slope_base  =  screen_x >> 5;
		_slope_pit   = (screen_x &  0x1F);

		if (draw_mode) {
			for (int i=0; i<width; i++) {
				_slope[i] = x_to_h(screen_x + i)-camera_y;
			}
		}

		for (trap_offset=0; trap_offset<trap_data.length; trap_offset+=5) {
			if (screen_x - hit_scope[trap_data[trap_offset] << 1] < trap_data[trap_offset+1]) break;
		}

		for (int i=trap_offset; i<trap_data.length; i+=5) {
			trap_data[i+3] = width - ((trap_data[i+1] - (camera_x)) + (vx << 2));
			trap_data[i+4] = x_to_h(trap_data[i+1]) + trap_data[i+2] - (camera_y);
			if (screen_x + 320 < trap_data[i+1]) break;
		}

		// The title course offers exit and sound commands. Stages offer the title command and a
		// blank command instead.
		if (stage_num == 0) {

			removeCommand (nullCommand);
			removeCommand (pauseCommand);
			removeCommand(restartCommand);
			removeCommand(titleCommand);
			addCommand(exitCommand);

			if (sound_on) addCommand(soundOffCommand);
			else          addCommand(soundOnCommand);
		} else {

			removeCommand (soundOnCommand);
			removeCommand (soundOffCommand);
			removeCommand(exitCommand);
			addCommand(nullCommand);

			addCommand(titleCommand);
		}
		System.gc();

		wait = 0;
	}

	
	/**
	 * Height at world x by straight-line interpolation between segment boundaries. At x 100 the
	 * segment is 3 and the offset is 4, so with heights 50 and 82 it returns 50 + (32 * 4 >> 5) =
	 * 54.
	 */
	public final int x_to_h (int x) { 
		int pos = x >> 5;
		return stage_data[pos] + (((stage_data[pos + 1] - stage_data[pos]) * (x & 0x1F)) >> 5);
	}

	/**
	 * Height change across the segment at x, sign-flipped when moving backward, so positive means
	 * downhill in the direction of travel. Exactly on a boundary it averages the two neighbouring
	 * segments.
	 */
	public final int x_to_angle (int x) { 
		int pos = x >> 5;
		int ans;
		if ((x & 0x1F) == 0) {ans= stage_data[pos + 1] - stage_data[pos - 1] >> 1;
		} else               {ans= stage_data[pos + 1] - stage_data[pos];}
		if (vx < 0) return -ans;
		else        return  ans;
	}

	/**
	 * On a boundary it returns the second difference of the heights, how sharply the slope bends
	 * there. Inside a segment it returns the segment's rise, sign-flipped for backward travel like
	 * x_to_angle.
	 */
	public final int angle_margin (int x) { 
		int pos = x >> 5;
		int ans;
		if ((x & 0x1F) == 0) {ans= stage_data[pos + 1] - (stage_data[pos] << 1) + stage_data[pos - 1];
		} else               {ans= stage_data[pos + 1] - stage_data[pos];}
		if (vx < 0) return -ans;
		else        return  ans;
	}

	
	/**
	 * Ignored while paused, so the game does not see presses made during the pause. One physical
	 * key can set both a game-action bit and a digit bit when the handset maps a digit to a
	 * direction or fire.
	 */
	public final void keyPressed(int keyCode) {
		if (pause_f) return;

		if (keyCode == 0) return;

		switch (getGameAction(keyCode)) {
			case UP   : _keyBuffer |= KEY_UP;  break;
			case DOWN: _keyBuffer |= KEY_DOWN;  break;
			case LEFT : _keyBuffer |= KEY_LEFT;  break;
			case RIGHT: _keyBuffer |= KEY_RIGHT;  break;
			case FIRE : _keyBuffer |= KEY_SELECT;  break;
		}

		switch (keyCode) {
			case KEY_NUM0   : _keyBuffer |= KEY_0; break;
			case KEY_NUM1   : _keyBuffer |= KEY_1; break;
			case KEY_NUM2   : _keyBuffer |= KEY_2; break;
			case KEY_NUM3   : _keyBuffer |= KEY_3; break;
			case KEY_NUM4   : _keyBuffer |= KEY_4; break;
			case KEY_NUM5   : _keyBuffer |= KEY_5; break;
			case KEY_NUM6: _keyBuffer |= KEY_6; break;
			case KEY_NUM7: _keyBuffer |= KEY_7; break;
			case KEY_NUM8: _keyBuffer |= KEY_8; break;
			case KEY_NUM9: _keyBuffer |= KEY_9; break;

			case KEY_POUND:
				_keyBuffer |= KEY_POUND_NO;
				break;

			case KEY_STAR    : _keyBuffer |= KEY_ASTERISC; break;
		}
		// Held bits go into keyBuffer under the lock, so a tap shorter than a tick still reaches
		// the next tick.
		synchronized (this) {keyBuffer |= _keyBuffer;}
	}

	
	/**
	 * Clears only the held-key bits. keyBuffer keeps the press until the tick takes it.
	 */
	public final void keyReleased(int keyCode) {
		if (pause_f) return;

		if (keyCode == 0) return;

		switch (getGameAction(keyCode)) {
			case UP   : _keyBuffer &= ~KEY_UP;  break;
			case DOWN: _keyBuffer &= ~KEY_DOWN;  break;
			case LEFT : _keyBuffer &= ~KEY_LEFT;  break;
			case RIGHT: _keyBuffer &= ~KEY_RIGHT;  break;
			case FIRE : _keyBuffer &= ~KEY_SELECT;  break;
		}

		switch (keyCode) {
			case KEY_NUM0   : _keyBuffer &= ~KEY_0; break;
			case KEY_NUM1   : _keyBuffer &= ~KEY_1; break;
			case KEY_NUM2   : _keyBuffer &= ~KEY_2; break;
			case KEY_NUM3   : _keyBuffer &= ~KEY_3; break;
			case KEY_NUM4   : _keyBuffer &= ~KEY_4; break;
			case KEY_NUM5   : _keyBuffer &= ~KEY_5; break;
			case KEY_NUM6: _keyBuffer &= ~KEY_6; break;
			case KEY_NUM7: _keyBuffer &= ~KEY_7; break;
			case KEY_NUM8: _keyBuffer &= ~KEY_8; break;
			case KEY_NUM9: _keyBuffer &= ~KEY_9; break;

			case KEY_POUND: _keyBuffer &= ~KEY_POUND_NO; break;

			case KEY_STAR    : _keyBuffer &= ~KEY_ASTERISC; break;
		}
	}

	
	/**
	 * On media event code 2 it asks the loop to play the current scene's track again through
	 * play2. In a stage, the track is chosen by the avalanche distance, and after the crevasse
	 * sound (9) the stage music resumes unless the player is falling.
	 */
	public final void stateChanged (MediaPlayerBox mediabox, int s, int d) {
		switch (s) {
			case 2:  

				if (main_state==SCENE_TITLE) {
					if (sound_now==0) play2=0;

				} else if (main_state==SCENE_MAIN && !pause_f) {
					if      (sound_now==2 && (pos_x  - avalanche) >= 100) play2=2;
					else if (sound_now==3 && (pos_x  - avalanche) <  100) play2=3;
					else if (sound_now==9 && !crevasse_f) {
						if      ((pos_x  - avalanche) < 100) play2 = 3;
						else if ((pos_x  - avalanche) >=100) play2 = 2;
					}
				} else if (main_state==SCENE_RANKING) {
					play2=6;
				} else if ((main_state==SCENE_BAD_CLEAR || main_state==SCENE_GOOD_CLEAR)) {
					if (sound_now == 8) play2 = 8;
				} else if (main_state == SCENE_CREDIT) {
					play2 = 10;
				}
		}
	}

	
	/**
	 * Reads record 1 in the fixed field order that save() writes. If the store is empty it only
	 * clears save_found, leaving the defaults.
	 */
	public final void load () {
		try {
			RecordStore rs = RecordStore.openRecordStore (rsname, true);
			if (rs.getNumRecords() == 0) {
				save_found = false;

			} else {

				byte[] b16 = rs.getRecord (1);
				DataInputStream din =
					new DataInputStream (new ByteArrayInputStream (b16));
				draw_mode      = din.readBoolean();
				sound_on       = din.readBoolean();
				def_life       =din.readInt();
				life           = din.readInt();
				clear_stage    = din.readInt();
				   _total_t    = din.readLong();
				   _total_s    = din.readInt();
				   renew       = din.readInt();
				   _renew      = din.readInt();
				for (int i=0; i<  _percentage.length;i++)   _percentage[i] = din.readInt();
				for (int i=0; i< time.length;i++) time[i]        = din.readLong();
				for (int i=0; i<score.length;i++) score[i]       = din.readInt();
				for (int i=0; i<percentage.length;i++) percentage[i]  = din.readInt();
				for (int i=0; i<training.length;i++) training[i]    = din.readBoolean();
				din.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	
	/**
	 * Writes settings, run progress, ranking and training unlocks into one record. The first save
	 * adds the record and later ones overwrite record 1.
	 */
	public final void save () {
		try {
			RecordStore rs = RecordStore.openRecordStore (rsname, true);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream (bout);
			dout.writeBoolean (draw_mode);
			dout.writeBoolean (sound_on);
			dout.writeInt (def_life);
			dout.writeInt (life);
			dout.writeInt (clear_stage);
			dout.writeLong(_total_t);
			dout.writeInt(_total_s);
			dout.writeInt(renew);
			dout.writeInt(_renew);
			for (int i=0; i<  _percentage.length;i++)   dout.writeInt(_percentage[i]);
			for (int i=0; i< time.length;       i++)   dout.writeLong(time[i]);
			for (int i=0; i<score.length;       i++)   dout.writeInt(score[i]);
			for (int i=0; i<percentage.length;  i++)   dout.writeInt(percentage[i]);
			for (int i=0; i<training.length;  i++)   dout.writeBoolean(training[i]);
			dout.close();
			bout.close();
			byte b16[] = bout.toByteArray();
			if (save_found) {
				rs.setRecord (1, b16, 0, b16.length);

			} else {
				rs.addRecord (b16, 0, b16.length);
				save_found = true;
			}	
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	
	/**
	 * Runs on the UI thread. The title command only sets TITLE_KEY for the next tick. Pause and
	 * resume swap their two commands and stop or restart the player. Exit sets SCENE_EXIT so the
	 * loop returns.
	 */
	public void commandAction (Command c, Displayable d) {
		if (c == titleCommand) {

			TITLE_KEY = true;
		}
		if (c == soundOnCommand) {

			sound_on = true;
			removeCommand(soundOnCommand);
			addCommand(soundOffCommand);
			if (main_state==SCENE_TITLE) {
				play = 0;
			}
		}
		if (c == soundOffCommand) {

			sound_on = false;
			player.stop();
			removeCommand(soundOffCommand);
			addCommand(soundOnCommand);
		}
		if (c == exitCommand) {

			main_state = SCENE_EXIT;	wait = 0;
			parent.destroyApp(false);
			parent.notifyDestroyed();
		}
		if (c == pauseCommand) {

			pause_f = true;
			player.stop();
			removeCommand(pauseCommand);
			addCommand(restartCommand);
		}
		if (c == restartCommand) {

			pause_f = false;
			if (sound_on) player.play();
			removeCommand(restartCommand);
			addCommand(pauseCommand);
		}
 		if (c == nullCommand) {

		}
	}

	        /**
	         * Draws a two-pixel-thick outline in doubled coordinates as two nested one-pixel
	         * rectangles.
	         */
	        public void MydrawRect(Graphics g, int x, int y, int x2, int y2) {
			g.drawRect(x<<1, y<<1, (x2<<1)+1,(y2<<1)+1);
				   g.drawRect((x<<1)+1, (y<<1)+1, (x2<<1)-1, (y2<<1)-1);
		}
		/**
		 * Doubles the end points. A line with a zero x or y extent is drawn as a filled rectangle
		 * two pixels thick instead of a one-pixel line.
		 */
		public void MydrawLine(Graphics g, int x1, int y1, int x2, int y2) {
			x1 = x1<<1;
			y1 = y1<<1;
			x2 = (x2<<1) - x1;
			y2 = (y2<<1) - y1;
			if(x2 != 0 && y2 != 0)
									 g.drawLine(x1, y1, x1 + x2, y1 + y2);
			else
									 g.fillRect(x1, y1, x2 + 2, y2 + 2);
		}
        /**
         * Doubles position and size, so one logical unit is two by two pixels.
         */
        public void MyfillRect(Graphics g, int x, int y, int x2, int y2) {
			g.fillRect(x<<1, y<<1, x2<<1, y2<<1);
        }
        public void MydrawString(Graphics g, String str, int x, int y, int pos) {
			g.drawString(str, x<<1, y<<1, pos);
		}
        public void MydrawImage(Graphics g, Image i, int x, int y, int pos) {
			g.drawImage(i, x<<1, y<<1, pos);
		}
}
