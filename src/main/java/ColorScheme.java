import java.awt.Color;

/**
 * Holds the UI colours; the constructor fills defaults and load or loadColorStates replace them
 * from a DataRecord.
 */
public class ColorScheme {
	// member data
	private static final Color[] greenColors	= { new Color(0x186400),
	                                            Color.white,
	                                            new Color(0xBED2B7),
	                                            new Color(0x40802C) } ;
	private static final Color[] orangeColors	= { new Color(0xCD6E02),
	                                            Color.white,
	                                            new Color(0xFFB703),
	                                            new Color(0xE27800) } ;
	private static final Color[] yellowColors	= { new Color(0xE6B901),
	                                            new Color(0xFEFFED),
	                                            new Color(0xE9CF00),
	                                            new Color(0xBE8A00) } ;
	private static final Color[] redColors		= { new Color(0xE20018),
	                                            Color.white,
	                                            new Color(0xF6B7BF),
	                                            new Color(0xE62C41) } ;
	private static final Color whiteColor		= Color.white;
	private static final Color blackColor		= Color.black;
	private static final Color darkGrayColor	= Color.darkGray;
	private static final Color tableBackground = Color.white ;

	private String name;
	private Color[] primaryColors;
	private Color[] accentColors;
	private Color[] highlightColors;
	private Color[] shadowColors;
	private Color backgroundColor;
	private Color foregroundColor;
	private Color focusColor;
	private Color disabledColor;
	private Color pressedColor;
	private Color selectedColor;
	private Color[] pressedBaseColors;
	private Color[] pressedDarkColors;
	private Color[] pressedLightColors;
	private Color hoverColor;
	private Color[] disabledColors;
        
        private String imagePath;
        private boolean stretched;
        private Color outlineColor;
        
        private String fontName = null;
        
        private Color[] checkedColors = ActionButton.defaultCheckedColors;
        
        private Color[] normalColors = ActionButton.defaultNormalColors;
        private Color[] normalLightColors = ActionButton.defaultLightColors;
        private Color[] normalDarkColors = ActionButton.defaultDarkColors;
        
        private Color[] hoverColors = ActionButton.defaultNormalColors;
        private Color[] hoverLightColors = ActionButton.defaultLightColors;
        private Color[] hoverDarkColors = ActionButton.defaultDarkColors;
	
        /**
         * Every section except the optional background group must be present, or getChild returns
         * null and the following call throws NullPointerException.
         */
        public void load(DataRecord r) {
		DataRecord branding = r.getChild(StringTable.get(357));
		
		this.name = branding.getChild(StringTable.get(375)).getString(StringTable.get(219));

                this.primaryColors = readPalette(branding.getChild(StringTable.get(388)));
                this.accentColors = readPalette(branding.getChild(StringTable.get(403)));
                this.highlightColors = readPalette(branding.getChild(StringTable.get(423)));
                this.shadowColors = readPalette(branding.getChild(StringTable.get(436)));

		DataRecord backgroundRec = r.getChild(StringTable.get(450));
		
		this.focusColor = BoardView.readColor(backgroundRec.getChild(StringTable.get(470)));
		this.foregroundColor = BoardView.readColor(backgroundRec.getChild(StringTable.get(481)));
		this.disabledColor = BoardView.readColor(backgroundRec.getChild(StringTable.get(498)));
		this.backgroundColor = BoardView.readColor(backgroundRec.getChild(StringTable.get(523)));
                
                // Any failure in this group restores all four of its defaults together, even for
                // entries that were read before the failure.
                try {
                        this.imagePath = backgroundRec.getChild(StringTable.get(542)).getString(StringTable.get(219));
                        this.stretched = backgroundRec.getBoolean(StringTable.get(570));
                        this.fontName = backgroundRec.getString(StringTable.get(591));
                        // Read from the top-level record, not from backgroundRec.
                        this.outlineColor = BoardView.readColor(r.getChild(StringTable.get(612)));
                } catch(Exception ex) {
                        this.imagePath = StringTable.get(625);
                        this.stretched = true;
                        this.fontName = null;
                        this.outlineColor = Color.white;
                }

		DataRecord pressedRec = r.getChild(StringTable.get(644));
		
		this.pressedColor = BoardView.readColor(pressedRec.getChild(StringTable.get(470)));
		this.selectedColor = BoardView.readColor(pressedRec.getChild(StringTable.get(612)));
		this.pressedBaseColors = ActionButton.readColors(pressedRec);
		// Light and dark variants are derived with +20 and -15 so they follow the loaded base
		// colours.
		this.pressedLightColors = ActionButton.shiftColors(this.pressedBaseColors, 20);
		this.pressedDarkColors = ActionButton.shiftColors(this.pressedBaseColors, -15);

		DataRecord hoverRec = r.getChild(StringTable.get(667));
		
		this.hoverColor = BoardView.readColor(hoverRec.getChild(StringTable.get(481)));
		this.disabledColors = ActionButton.readColors(hoverRec.getChild(StringTable.get(686)));
	}
	
        public ColorScheme() {
                applyDefaults();
        }
        
        /**
         * Palettes are shared static arrays, so a caller changing an array returned by a getter
         * changes it for every default scheme.
         */
        private final void applyDefaults() {
                primaryColors = redColors;
                accentColors = orangeColors;
                highlightColors = yellowColors;
                shadowColors = greenColors;
                backgroundColor = whiteColor;
                focusColor = whiteColor;
                pressedColor = whiteColor;
                foregroundColor = blackColor;
                disabledColor = darkGrayColor;
                selectedColor = tableBackground;
		
                name = StringTable.get(338);

                pressedBaseColors = ActionButton.defaultNormalColors;
                pressedLightColors = ActionButton.defaultLightColors;
                pressedDarkColors = ActionButton.defaultDarkColors;

                disabledColors = ActionButton.defaultLightColors;
                hoverColor = Color.lightGray;
                
                imagePath = null;
                stretched = false;
                
                // Must follow the selectedColor assignment above, which it copies.
                outlineColor = selectedColor;
        }
        
        public static ColorScheme create() {
                return new ColorScheme();
        }
        
	public Color[] getAccentColors() {
		return accentColors;
	}

	public Color[] getPrimaryColors() {
		return primaryColors;
	}

	public Color[] getShadowColors() {
		return shadowColors;
	}

	public Color[] getHighlightColors() {
		return highlightColors;
	}
	
	public String getName() {
		return name;
	}
        
        public Color getForegroundColor() {
                return foregroundColor;
        }
        
	public Color getFocusColor() {
		return focusColor;
	}
        
	public Color getDisabledColor() {
                return disabledColor;
	}

	public Color getHoverColor() {
                return hoverColor;
	}

        /**
         * Each palette has exactly four colours in a fixed order, matching the built-in default
         * arrays.
         */
        public static Color[] readPalette(DataRecord r) {
                DataRecord palette = r.getChild(StringTable.get(275));
                
                return new Color[] {
                        BoardView.readColor(palette.getChild(StringTable.get(290))),
                        BoardView.readColor(palette.getChild(StringTable.get(304))),
                        BoardView.readColor(palette.getChild(StringTable.get(314))),
                        BoardView.readColor(palette.getChild(StringTable.get(324))),
                };
        }
        
        public Color[] getDisabledColors() {
                return disabledColors;
        }

        public Color[] getPressedBaseColors() {
                return pressedBaseColors;
        }

        public Color[] getPressedLightColors() {
                return pressedLightColors;
        }

        public Color[] getPressedDarkColors() {
                return pressedDarkColors;
	}
        
        public Color getOutlineColor() {
                return outlineColor;
        }
        
        public String getImagePath() {
                return imagePath;
        }
        
	public boolean isStretched() {
		return stretched;
	}
        
        /**
         * Light and dark variants use the same +20 and -15 shifts as the pressed colours in load.
         */
        public void loadColorStates(DataRecord r) {
                normalColors = ActionButton.readColors(r.getChild(StringTable.get(239)));
                normalLightColors = ActionButton.shiftColors(normalColors, 20);
                normalDarkColors = ActionButton.shiftColors(normalColors, -15);
                
                checkedColors = ActionButton.readColors(r.getChild(StringTable.get(252)));
                
                hoverColors = ActionButton.readColors(r.getChild(StringTable.get(262)));
                hoverLightColors = ActionButton.shiftColors(hoverColors, 20);
                hoverDarkColors = ActionButton.shiftColors(hoverColors, -15);
        }
        
        public Color[] getHoverLightColors() {
                return hoverLightColors;
        }

        public Color[] getHoverColors() {
                return hoverColors;
        }

        public Color[] getHoverDarkColors() {
                return hoverDarkColors;
        }

        public Color[] getCheckedColors() {
                return checkedColors;
        }

        public Color[] getNormalColors() {
                return normalColors;
        }

        public Color[] getNormalLightColors() {
                return normalLightColors;
        }

        public Color[] getNormalDarkColors() {
                return normalDarkColors;
        }
}
