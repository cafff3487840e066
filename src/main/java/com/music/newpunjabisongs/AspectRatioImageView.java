package com.music.newpunjabisongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Une vue image qui conserve ses proportions et peut, au choix :
 * - limiter ses dimensions par rapport à une vue parente,
 * - déduire une dimension de l'autre selon le ratio du drawable.
 */
public class AspectRatioImageView extends ImageView {
	
	/** L'ID de la vue de rapport */
	private final int ratioViewId;
	
	/** Le rapport en largeur par rapport à la largeur de la vue de rapport */
	private final double widthRatio;
	
	/** Le rapport en hauteur par rapport à la hauteur de la vue de rapport */
	private final double heightRatio;
	
	/** Vrai si la hauteur est déduite de la largeur disponible */
	private final boolean showWidthOnly;

	/** Vrai si la largeur est déduite de la hauteur disponible */
	private final boolean showHeightOnly;
	
	/**
	 * Initialise la vue image.
	 * @param context Le contexte
	 * @param attrs Les attributs
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0, so only the XML attributes and the theme supply values.
		this(context, attrs, 0);
	}

	/**
	 * Initialise la vue image.
	 * @param context Le contexte
	 * @param attrs Les attributs
	 * @param defStyle Le style par défaut
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads the AspectRatioImageView styleable; the indices below follow the order of that
		// styleable's attributes, not their declaration order in XML.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Index 0 : le mode d'affichage (bit 1 : largeur, bit 2 : hauteur)
		showWidthOnly = (a.getInt(0, 0) & 1) == 1;
		// The mode is a bit mask: 1 derives height from width, 2 derives width from height, 3 fits
		// the drawable into both.
		showHeightOnly = (a.getInt(0, 0) & 2) == 2;
		// Index 2 : la vue de rapport, index 3 : rapport en largeur, index 1 : rapport en hauteur
		ratioViewId = a.getResourceId(2, -1);
		// Ratios default to 1; when both are 1 the ratio view is ignored even if an id is set.
		widthRatio = a.getFloat(3, 1f);
		heightRatio = a.getFloat(1, 1f);
		
		// The TypedArray must be recycled once read; every value above has been copied into final
		// fields first.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// On récupère les spécifications de mesure
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// On calcule le padding de la vue
		final int paddingW = getPaddingLeft() + getPaddingRight();
		final int paddingH = getPaddingTop() + getPaddingBottom();
		
		// On mesure l'espace actuellement disponible
		double availableWidth = widthSize - paddingW;
		// Sizes exclude padding; padding is added back when building the EXACTLY specs.
		double availableHeight = heightSize - paddingH;
		
		// On calcule les dimensions de base par rapport à la vue de base éventuelle
		if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// On doit calculer le parent de rapport
			View ratioView = (View) getParent();
			
			// On le cherche
			while (ratioView != null) {
				// Si c'est la vue
				if (ratioView.getId() == ratioViewId) {
					
					// On récupère les layout params de la vue de rapport
					ViewGroup.LayoutParams lp = ratioView.getLayoutParams();
					
					if (lp != null) {
						
						// A positive layout width is an explicit pixel size. MATCH_PARENT,
						// WRAP_CONTENT and 0 fall back to the measured width, which may come from
						// an earlier layout pass. For example, 400 px × 0.5 − 20 px padding gives
						// 180.
						double w = lp.width > 0 ? lp.width : ratioView.getMeasuredWidth();
						double width = (w * widthRatio) - paddingW;
						
						double h;
						if (lp.height > 0) {
							h = lp.height;
						}
						else {
							h = ratioView.getMeasuredHeight();
						}
						double height = (h * heightRatio) - paddingH;
						
						// On détermine si l'on utilise ces nouvelles dimensions
						if (width > 0 && availableWidth > width) {
							availableWidth = width;
						}
						
						if (height > 0 && availableHeight > height) {
							availableHeight = height;
						}
					}
					
					// Stops at the first ancestor with the matching id. If none matches, the loop
					// runs out at the root and the measure spec values are kept.
					break;
				}
				else {
					ratioView = (View) ratioView.getParent();
				}
			}
		}
		
		// On a donc désormais une largeur et une hauteur dispo, on va calculer le résultat par rapport au ratio originel du drawable
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			
			// Si on a une largeur et une hauteur fixe
			if (showWidthOnly && showHeightOnly) {
				final double originalWidth = drawable.getIntrinsicWidth();
				final double originalHeight = drawable.getIntrinsicHeight();
				
				// Si on a une résolution connue
				if (originalWidth > 0 && originalHeight > 0) {
					// Fit-inside scaling. For 300×300 available and a 600×400 drawable, widthMult
					// is 0.5 and heightMult is 0.75. The smaller one wins, giving 300×200.
					final double widthMult = Math.abs(availableWidth / originalWidth);
					final double heightMult = Math.abs(availableHeight / originalHeight);
					
					// On prend la plus petite valeur pour que l'image tienne dans l'espace disponible
					final double mult = Math.min(widthMult, heightMult);
					
					// Et on en profite pour recalculer les dimensions cibles
					availableWidth = (originalWidth * mult);
					availableHeight = (originalHeight * mult);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel. Both dimensions
					// are forced EXACTLY.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(availableWidth + 0.5) + paddingW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(availableHeight + 0.5) + paddingH, MeasureSpec.EXACTLY));
				}
				else {
					// An unknown intrinsic size (for example ≤ 0 for a color drawable) falls back
					// to normal ImageView measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
			// Si la largeur va servir à déterminer la hauteur
			else if (showWidthOnly) {
				final double originalWidth = drawable.getIntrinsicWidth();

				// Si on a pu déterminer la taille de ce drawable
				if (originalWidth > 0) {
					
					// On doit déterminer la hauteur idéale correspondant à la largeur dispo
					final double originalHeight = drawable.getIntrinsicHeight();
					
					// Keeps the drawable's aspect. For example, 300 px available width with a
					// 600×400 drawable gives a height of 200. The width spec passes through
					// unchanged.
					availableHeight = (availableWidth * originalHeight) / originalWidth;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(availableHeight + 0.5) + paddingH, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
			// Si la hauteur va servir à déterminer la largeur
			else if (showHeightOnly) {
				final double originalHeight = drawable.getIntrinsicHeight();
				
				// Si on a pu déterminer la taille de ce drawable
				if (originalHeight > 0) {
					
					// On doit déterminer la largeur idéale correspondant à la hauteur dispo
					final double originalWidth = drawable.getIntrinsicWidth();
					
					// Mirror case: for 200 px height and a 600×400 drawable, the width is 300.
					availableWidth = (availableHeight * originalWidth) / originalHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(availableWidth+ 0.5) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
			// Dans tous les autres cas, on applique les données d'origine
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
