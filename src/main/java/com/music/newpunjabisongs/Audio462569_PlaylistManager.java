package com.music.newpunjabisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Service responsable du chargement et de la persistance des listes de lecture.
 */
public class Audio462569_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return "com.music.newpunjabisongs.Audio462569.PlaylistManager.";
	}
	
	/** Le SharedPreferences comportant les infos sur le processus de gestion des playlist */
	public static final String MANAGER_SHAREDPREFS = "com.music.newpunjabisongs.Audio462569.PlaylistManager";
	
	/** Le paramètre : le nom de fichier de la playlist à charger ou à sauver ou à étendre */
	public static final String MANAGER_EXTRA_FILENAME = "com.music.newpunjabisongs.PlaylistManager.extra.FILENAME";
	
	/** Le paramètre : le status du processus de gestion (une des valeurs de l'énumération PlaylistStatus) */
	public static final String MANAGER_EXTRA_STATUS = "com.music.newpunjabisongs.PlaylistManager.extra.STATUS";
	
	/** Le paramètre : l'ID de ressource du string-array du nom des fichiers d'un dossier */
	public static final String MANAGER_EXTRA_FILES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.FILES_RES_ID";

	/** Le paramètre : l'ID de ressource du string-array du libellé "joli" de chaque piste */
	public static final String MANAGER_EXTRA_TITLES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.TITLES_RES_ID";

	/** Le paramètre : l'ID de ressource du string-array de la description de chaque piste */
	public static final String MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Le paramètre : l'ID de ressource du string-array du type de chaque piste */
	public static final String MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.music.newpunjabisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Le paramètre : le id de la playlist courante */
	public static final String MANAGER_EXTRA_PlaylistID = "com.music.newpunjabisongs.PlaylistManager.extra.PLAYLIST_ID";

	/** Le paramètre : un intervalle maximum entre la date de fichier et la date courante */
	public static final String MANAGER_EXTRA_MAXAGE = "com.music.newpunjabisongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Le paramètre : le flag précisant s'il faut sauvegarder la playlist étendue dans le fichier d'origine */
	public static final String MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.music.newpunjabisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Le message : une erreur est survenue */
	public static final String MANAGER_BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
	
	/** Le message : la playlist a été chargée */
	public static final String MANAGER_BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";

	/** Le message : la playlist n'a pas été chargée */
	public static final String MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

	/** Le message : la playlist a été étendue */
	public static final String MANAGER_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	
	/** Le message : la playlist a été sauvée */
	public static final String MANAGER_BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	
	/** L'action : sauvegarder la playlist courante */
	public static final String MANAGER_ACTION_SAVE = getActionPrefix()+"action.SAVE";
	
	/** L'action : charger une playlist */
	public static final String MANAGER_ACTION_LOAD = getActionPrefix()+"action.LOAD";
	
	/** L'action : étendre la playlist courante */
	public static final String MANAGER_ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	
	/** Le paramètre passé pour indiquer que l'on veut annuler le processus en cours */
	public static final String MANAGER_ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	
	
	/** Le gestionnaire de broadcasts locaux */
	private LocalBroadcastManager broadcastManager;
	
	/** Le chargeur courant */
	private volatile Playlist.PlaylistLoader loader;
	
	/** L'étendeur courant */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Le status du processus de gestion */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Cette variable vaudra vrai si le gestionnaire est appelé à s'arrêter */
	private volatile boolean cancelled;
	
	/** La playlist courante */
	private static Playlist currentPlaylist;

	/**
	 * @return The currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static and shared across the process; broadcastPlaylistLoaded and
		// broadcastPlaylistExpanded replace it.
		return currentPlaylist;
	}
	
	/**
	 * Positionne la playlist courante
	 * @param playlist La playlist courante
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio462569_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * @return Vrai si un chargement ou une extension de playlist est en cours
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return Vrai si une extension de playlist est en cours
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return Vrai si une sauvegarde ou une extension de playlist est en cours
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A missing extra defaults to
	 * one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(MANAGER_ACTION_LOAD, null, context, Audio462569_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA_FILENAME, playlistFileName);
		intent.putExtra(MANAGER_EXTRA_MAXAGE, 0L);
		return intent;
	}

	/**
	 * @param context le contexte
	 * @return Le status du gestionnaire qui a été conservé dans un SharedPreference
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned until the service has written a status. Status goes through
		// SharedPreferences so that other components can read it without binding.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(MANAGER_SHAREDPREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored string is not a PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Crée une nouvelle instance du service. IntentService appelle l'unique constructeur
	 */
	public Audio462569_PlaylistManager() {
		super("Audio462569_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// S'il y a une intention à honorer
		if (intent != null) {
			
			final String action = intent.getAction();
			
			// SI C'EST UN CHARGEMENT QUE L'ON DEMANDE
			//
			if (MANAGER_ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				// On récupère le nom de fichier demandé
				final String filename = intent.getStringExtra(MANAGER_EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(MANAGER_EXTRA_MAXAGE, DateUtils.DAY_IN_MILLIS);
				
				// Si on a bien reçu quelque chose à charger
				if (filename != null && !"".equals(filename)) {
					
					// On charge la liste
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Si le gestionnaire a été annulé
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Rien à faire
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Si elle a bien été chargée
						if (newPlaylist != null) {
							broadcastPlaylistLoaded(newPlaylist, filename);
						}
						
						// Sinon, envoi d'un message d'erreur
						else {
							// Covers STALE, NOT_FOUND, ERROR_LOADING and a load cancelled inside
							// loadPlaylist. The broadcast carries whichever status was last set.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			// SI C'EST L'EXTENSION DE LA PLAYLIST QUE L'ON DEMANDE
			//
			else if (MANAGER_ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// On regarde si la liste courante a été chargée
				final Playlist currentPlaylist = Audio462569_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
					
					Playlist playlist = null;
					final String playlistId = currentPlaylist.id;
					
					// On récupère les informations d'extension
					final int filesResId = intent.getIntExtra(MANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(MANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// On récupère le nom de fichier
					final String filename = intent.getStringExtra(MANAGER_EXTRA_FILENAME);
					
					// On doit sauver ou non le résultat de l'expansion
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Si on a été annulé
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					
					// Une playlist avait été chargée, on va réaliser l'extension
					else {
						
						final Resources res = getResources();
						if (res != null) {
							
							// A new expander replaces the field so that onStartCommand and
							// onDestroy cancel the current one.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							
							// On va calculer l'extension
							if (expander != null) {
								// On prépare un PlaylistExpander pour réaliser l'expansion
								expander.folder = currentPlaylist.folder;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								// On charge les ressources pertinentes
								playlist = expander.addTracks(
										res.getStringArray(filesResId),
										res.getStringArray(titlesResId),
										res.getStringArray(descriptionsResId),
										res.getStringArray(trackTypesResId)).build();
							}
						}
					}
					
					// Si l'extension a été annulée
					if (expander != null && expander.isCancelled()) {
						// Rien à faire
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					// Si l'extension a réussi, il faut mettre à jour les informations sur la playlist
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This runs before broadcastPlaylistExpanded and receives the newly
						// built playlist. The broadcast is what replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						// On envoie un message
						broadcastPlaylistExpanded(playlist);
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					
					// Sinon, envoi d'un message d'échec
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
				// Si aucune liste n'a été chargée
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			// SI C'EST LA SAUVEGARDE DE LA LISTE COURANTE QUE L'ON DEMANDE
			//
			else if (MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// On récupère le nom de fichier demandé
				final String filename = intent.getStringExtra(MANAGER_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now. A null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}

			// SI C'EST L'ANNULATION DU PROCESSUS QUE L'ON DEMANDE
			//
			else if (MANAGER_ACTION_CANCEL.equals(action)) {
				// L'annulation est déjà traitée dans onStartCommand()
				// Rien à faire de plus ici
			}
		}
	}

	/**
	 * Charge la playlist.
	 * @param playlistFileName Le nom de fichier
	 * @return La playlist ou null
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist ret = null;
		
		// Stored in the field so a CANCEL on the main thread can mark it cancelled during open or
		// read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// On va ouvrir le fichier
				final long startTime = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				
				// On doit vérifier si le chargement n'a pas déjà été annulé
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					final long delta = startTime - loader.timestamp;
					
					// S'il faut vérifier l'ancienneté
					if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					
					else {
						// On charge la playlist
						ret = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
			}
			
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e) {
				// Any other I/O failure yields ERROR_LOADING and a null playlist.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}
	
	/**
	 * Sauvegarde la playlist.
	 * @param playlist La playlist à sauver
	 * @param filename Le nom de fichier
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// S'ils sont valides
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
		
			// On va ouvrir le fichier
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				
				// Si c'est OK, on notifie via les préférences
				setStatus(PlaylistStatus.SAVED);
				
				// Et via un broadcast local
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below. Invalid arguments and IOException
				// both fall through to it.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Journalise le status dans les SharedPreferences
	 * @param status Le nouveau status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts, and the preference feeds getStatus. Callers set the
		// status before broadcasting because broadcasts read the field.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Journalise le status dans les SharedPreferences
	 * @param key La clé de préférence
	 * @param status Le status à conserver
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(MANAGER_SHAREDPREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so a receiver of the
				// following broadcast reads the new status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast l'erreur
	 * @param filename Le fichier
	 * @param playlistId L'id de la playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio462569_PlaylistManager.MANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio462569_PlaylistManager.MANAGER_EXTRA_PlaylistID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast que la playlist a été sauvée
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(MANAGER_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(MANAGER_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast que la playlist a été chargée
	 */
	private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename) {
		if (newPlaylist != null) {
			
			final Intent intent = new Intent();
			intent.setAction(MANAGER_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// On change la liste courante
			currentPlaylist = newPlaylist;
			
			intent.putExtra(MANAGER_EXTRA_FILENAME, filename);
			intent.putExtra(MANAGER_EXTRA_PlaylistID, newPlaylist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcast que la playlist n'a pas été chargée
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		
		final Intent intent = new Intent();
		intent.setAction(MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(MANAGER_EXTRA_STATUS, status.name());
		intent.putExtra(MANAGER_EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast que la playlist a été étendue
	 */
	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {

			final Intent intent = new Intent();
			intent.setAction(MANAGER_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// On change la liste courante
			currentPlaylist = newPlaylist;
			
			intent.putExtra(MANAGER_EXTRA_PlaylistID, newPlaylist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Traite immédiatement les demandes d'annulation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On doit vérifier si c'est une demande d'annulation
		if (intent != null) {
			final String action = intent.getAction();
			if (MANAGER_ACTION_CANCEL.equals(action)) {
				// Never cleared in this class, so every later intent handled by this instance is
				// treated as cancelled.
				cancelled = true;
				// On annule le chargement
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// On annule l'extension
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service after the queued work, and onDestroy then cancels
				// anything still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Arrête le chargement ou l'extension en cours
	 */
	@Override
	public void onDestroy() {
		// Si le gestionnaire est détruit avant la fin d'un chargement
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// On doit arrêter l'extension
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
