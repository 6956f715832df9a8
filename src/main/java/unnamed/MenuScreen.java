/*
 * Runs a set of menu screens chosen by a mode number. The constructor fills parallel label and
 * action tables and the soft-key texts. update builds a MenuList from those tables, then polls
 * gameAction and keyCode every 200 ms to move the cursor or cycle options. Once pending becomes
 * nonzero, update dispatches on the selected action code: it either returns the next canvas or
 * shows a modal screen and loops again. The static fields animating, frame, confirmKey and backKey
 * outlive each instance, so an intro animation started in mode 0 carries into the MenuScreen(1)
 * that follows it. paint draws the layout for the current mode.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class MenuScreen extends BaseCanvas {

  /**
   * Selects the tables in the constructor and the branches in paint and update; mode 3 sets no
   * tables, so update never builds a list and menuList stays null.
   */
  private int mode;

  /**
   * 0 while polling input. 1 means the item was confirmed: it blinks, then its action is
   * dispatched. 2 comes from the back key in mode 4 and skips the blink.
   */
  private int pending = 0;

  /**
   * Rebuilt from labels and actions each time update is entered, so the cursor starts from
   * MenuList's initial state.
   */
  private MenuList menuList;

  /**
   * Passed to MenuList: 1 for the modes whose rows carry options (4 and 7), 2 for the single-label
   * menus.
   */
  private int layout;

  /**
   * One row per item: the first entry is the item label, and any further entries are option
   * labels.
   */
  private String[][] labels;

  /**
   * Matches labels row for row and entry for entry: the first entry is the action code dispatched
   * in update, the rest are the values behind each option.
   */
  private int[][] actions;

  /**
   * While true, update stays in the animation loop instead of reading input; action 8 sets it and
   * mode 1 clears it after frame 20.
   */
  private static boolean animating;

  /**
   * Drives paint offsets; in mode 0 the list and footer move down frame*18 pixels, for example 108
   * at frame 6.
   */
  private static int frame;

  /**
   * Static, so the keys of the most recently constructed MenuScreen apply to every instance.
   */
  private static int confirmKey;

  private static int backKey;

  private String confirmText = " ";

  private String backText = " ";

  
  private int pendingCount;

  /**
   * Both soft commands are cleared to -1 before the mode sets its own texts.
   */
  public MenuScreen(int mode) {
   
    this.mode = mode;
    MainGame.leftCommand = -1;

    MainGame.rightCommand = -1;
    BaseCanvas.setCommands(MainGame.leftCommand, MainGame.rightCommand, 0xffffff, 0x808080, 6);
    switch (mode) {
      case 0:
        confirmText = "\u78BA\u8A8D";
        // If loading throws, splashImage is left null rather than keeping the old image.
        if (MainGame.splashImage != null) {
          MainGame.splashImage = null;
        }
        try {
          MainGame.splashImage = ResourceLoader.loadImage("bg.png");
        } catch (Exception e) {
        }
        layout = 2;
        labels = new String[][] { { "PUSH ENTER" } };
        actions = new int[][] { { 8 } };
        break;

      case 1:
        confirmText = "\u78BA\u8A8D";
        layout = 2;
        labels = new String[][] { { "\u4EFB\u52D9\u6A21\u5F0F" }, { "\u6311\u6230\u6A21\u5F0F" }, { "\u4E0B\u8F09\u66F4\u591A" }, { "\u904A\u6232\u8A2D\u5B9A" }, { "\u904A\u6232\u8AAA\u660E" },
            { "\u95DC\u65BC" }, { "\u96E2\u958B\u904A\u6232" } };
        actions = new int[][] { { 0 }, { 1 }, { 9 }, { 3 }, { 4 }, { 14 }, { 5 } };
        break;

      case 2:
        confirmKey = setSoftKeys(MainGame.strings[22], " ");
        layout = 2;
        labels = new String[][] { { "\u7E7C\u7E8C\u904A\u6232" }, { "\u904A\u6232\u8AAA\u660E" }, { "\u904A\u6232\u8A2D\u5B9A" }, { "\u8FD4\u56DE\u9078\u55AE" } };
        actions = new int[][] { { 6 }, { 4 }, { 3 }, { 13 } };
        break;

      // No tables are set; this mode edits volume directly in update and paint.
      case 3:
        confirmText = "\u78BA\u8A8D";
        
        break;

      case 4:
        confirmText = "\u78BA\u8A8D";
        backText = "\u8FD4\u56DE";
        layout = 1;
        // An initialized game offers six volume values (0 to 5); otherwise volume is a two-way
        // choice between 0 and 5.
        if (MainGame.initialized) {
          labels = new String[][] { { "\u97F3\u91CF\u8A2D\u5B9A", "OFF", "1", "2", "3", "4", "5" }, { "\u9707\u52D5\u8A2D\u5B9A", "OFF", "ON" }, { "\u8FD4\u56DE\u9078\u55AE" } };
          actions = new int[][] { { 11, 0, 1, 2, 3, 4, 5 }, { 12, 0, 6 }, { 13 } };
        } else {
          labels = new String[][] { { "\u97F3\u91CF\u8A2D\u5B9A", "OFF", "ON" }, { "\u9707\u52D5\u8A2D\u5B9A", "OFF", "ON" }, { "\u8FD4\u56DE\u9078\u55AE" } };
          actions = new int[][] { { 11, 0, 5 }, { 12, 0, 6 }, { 13 } };
        }
        break;

      case 5:
        layout = 2;
        labels = new String[][] { { "\u4EFB\u52D9\u6A21\u5F0F" }, { "\u6311\u6230\u6A21\u5F0F" }, { "\u73A9\u6CD5\u8AAA\u660E" }, { "\u64CD\u4F5C\u8AAA\u660E" }, { "\u8FD4\u56DE\u9078\u55AE" } };
        actions = new int[][] { { 15 }, { 16 }, { 18 }, { 19 }, { 13 } };
        break;

      case 6:
        layout = 2;
        labels = new String[][] { { "\u6BBA\u6575\u6A21\u5F0F" }, { "\u884C\u5217\u6A21\u5F0F" }, { "\u9B54\u738B\u6A21\u5F0F" }, { "\u56DE\u4E3B\u9078\u55AE" } };
        actions = new int[][] { { 20 }, { 21 }, { 22 }, { 10 } };
        break;

      case 7:
        layout = 1;
        labels = new String[][] { { "\u9078\u64C7\u80CC\u666F", "1", "2", "3", "4" }, { "\u9078\u64C7\u97F3\u6A02", "1", "2", "3", "4" }, { "\u958B\u59CB\u904A\u6232" },
            { "\u56DE\u4E3B\u9078\u55AE" } };
        actions = new int[][] { { 23, 7, 8, 9, 10 }, { 24, 11, 12, 13, 14 }, { 25 }, { 10 } };
        break;
    }

    init();
    // This repeats the work of init(), which the line above has just called; backKey is the
    // other of -6 and -7, whichever confirmKey did not take.
    backKey = confirmKey != -6 ? -6 : -7;
  }

  /**
   * Leaves mode at 0 and sets no tables; only the soft keys are configured.
   */
  public MenuScreen() {
  
    init();
  }

  /**
   * Called last in each constructor so it sees the texts the mode switch chose.
   */
  private void init() {
    confirmKey = setSoftKeys(confirmText, backText);
    
    backKey = confirmKey != -6 ? -6 : -7;
  }

  protected final void paint(Graphics g) {
    // Mode 3 skips the splash and frame and draws only a black panel with the volume menu.
    if (mode != 3) {
      MainGame.drawSplash(g, MainGame.originX, MainGame.originY);
    }

    switch (mode) {
      case 0:
        MainGame.drawHeader(g, MainGame.originX, MainGame.originY, frame);

        // Bottom-anchored: panel height minus the sprite height, a 12-pixel margin and the list
        // height, then pushed down by frame*18 as the intro runs.
        menuList.paint(g, MainGame.originX + (MainGame.panelWidth - menuList.width) / 2, MainGame.originY + MainGame.panelHeight - MainGame.sprites[1].getHeight(0) - 12 - menuList.height + frame * 3
            * 6, menuList.drawOffset);
        MainGame.drawFooter(g, MainGame.originX, MainGame.originY + frame * 3 * 6);
        break;

      case 1:
      case 2:
      case 5:
      case 6:
        MainGame.drawAnimatedBackdrop(g, mode, MainGame.originX, MainGame.originY, frame);
        // Centers horizontally on the selected item's image width and passes frame - 4 in place of
        // drawOffset; during mode 1's intro that runs from -4 at frame 0 to 16 at frame 20.
        menuList.paint(g, MainGame.originX + (MainGame.panelWidth - menuList.getSelected().selectedImage.getWidth()) / 2, MainGame.originY + (MainGame.panelHeight - menuList.listHeight) / 2 + 12,
            frame - 4);
        break;

      case 3:
        setColor(g, 0);
        g.fillRect(MainGame.originX, MainGame.originY, MainGame.panelWidth, MainGame.panelHeight);
        MainGame.drawVolumeMenu(g, MainGame.originX, MainGame.originY);
        break;

      case 4:
      case 7:
        MainGame.drawAnimatedBackdrop(g, mode, MainGame.originX, MainGame.originY, frame);
        menuList.paint(g, MainGame.originX + (MainGame.panelWidth - menuList.getSelected().selectedImage.getWidth()) / 2, MainGame.originY + (MainGame.panelHeight - menuList.listHeight) / 2 + 12,
            menuList.drawOffset);
        break;
    }
    if (mode != 3) {
      MainGame.drawFrame(g, MainGame.originX, MainGame.originY);
    }
   
  }

  protected final BaseCanvas update() {
    
    refresh();

    if (mode != 3) {
      // Mode 4 then overwrites the option indexes so the list opens on the current settings.
      menuList = new MenuList(labels, actions, MainGame.sprites[0], layout);
    }
    if (mode == 4) {
      // In the on/off form, any nonzero volume maps to option 1.
      menuList.items[0].optionIndex = MainGame.initialized ? MainGame.volumeLevel : MainGame.volumeLevel == 0 ? 0 : 1;
      menuList.items[1].optionIndex = SoundPlayer.isVibrationEnabled() ? 1 : 0;
    }
    while (true) {
      if (mode == 0 && !animating) {
        // Each time the outer loop restarts in mode 0 without an animation, one sound is picked at
        // random from an offset starting at sounds[2].
        MainGame.sounds[2 + BaseCanvas.random(0, 4)].play(0);
      }
      // Intro animation: title screen slides out, main menu slides in
      while (animating) {
        switch (mode) {
          case 0:
            // Six frames at 100 ms, then frame resets to 0 and MenuScreen(1) is returned with
            // animating still true, so the new screen runs its own 20-frame slide at 70 ms per
            // frame.
            if (frame < 6) {
              sleep(100L);
              frame++;
              continue;
            }
            frame = 0;
            return new MenuScreen(1);

          case 1:
            if (frame < 20) {
              sleep(70L);
              frame++;
              continue;
            }
            animating = false;
            continue;

          default:
            continue;
        }
      }
      while (pending == 0) {
        if (menuList != null) {
          MenuList list = menuList;
          list.ticks++;
          switch (gameAction) {
            case 1:
              // Move the cursor up, scrolling or wrapping around when needed
              list.setHighlight(false);
              // cursor is the row within the visible window and scroll is the first visible row.
              // With rowCount 7, visibleRows 5 and scroll 0, pressing up at cursor 0 sets scroll
              // to 2 and cursor to 4, landing on the last row.
              if (list.cursor == 0) {
                if (list.visibleRows < list.rowCount) {
                  if (list.scroll == 0) {
                    list.scroll = list.rowCount - list.visibleRows;
                    list.cursor = list.visibleRows - 1;
                  } else {
                    list.scroll = (--list.scroll + list.rowCount) % list.rowCount;
                  }
                  list.setHighlight(true);
                  break;
                }
              } else if (list.scroll > 0 && list.cursor + list.scroll == list.scroll + 1) {
                list.scroll--;
                list.setHighlight(true);
                break;
              }
              // Wraps within the window, for example from 0 to 4 when visibleRows is 5.
              list.cursor = (--list.cursor + list.visibleRows) % list.visibleRows;
              list.setHighlight(true);
              break;

            case 2:
              if (list.getSelected().layoutType == 1) {
                ChoiceItem item = list.getSelected();
                if (item.options != null) {
                  // Cycles backwards with wrap; with seven options, index 0 becomes 6.
                  item.optionIndex = (--item.optionIndex + item.options.length) % item.options.length;
                }
              }
              break;

            case 5:
              if (list.getSelected().layoutType == 1) {
                ChoiceItem item = list.getSelected();
                if (item.options != null) {
                  item.optionIndex = ++item.optionIndex % item.options.length;
                }
              }
              break;

            case 6:
              // Move the cursor down, scrolling or wrapping around when needed
              list.setHighlight(false);
              if (list.cursor == list.visibleRows - 1) {
                if (list.visibleRows < list.rowCount) {
                  // Already showing the last rows, so the list wraps back to the top.
                  if (list.scroll + list.visibleRows == list.rowCount) {
                    list.scroll = 0;
                    list.cursor = 0;
                  } else {
                    list.scroll = ++list.scroll % list.rowCount;
                  }
                  list.setHighlight(true);
                  break;
                }
              } else if (list.rowCount - list.scroll > list.visibleRows && list.cursor == list.visibleRows - 2) {
                list.scroll++;
                list.setHighlight(true);
                break;
              }
              list.cursor = ++list.cursor % list.visibleRows;
              list.setHighlight(true);
              break;
          }
        }
        if (mode == 3) {
          switch (gameAction) {
            case 2:
              // An initialized game cycles volume 0 to 5 with wrap; otherwise left and right both
              // toggle between 0 and 5.
              if (MainGame.initialized) {
                MainGame.volumeLevel = (--MainGame.volumeLevel + 6) % 6;
              } else if (MainGame.volumeLevel > 0) {
                MainGame.volumeLevel = 0;
              } else {
                MainGame.volumeLevel = 5;
              }
              break;

            case 5:
              if (MainGame.initialized) {
                MainGame.volumeLevel = ++MainGame.volumeLevel % 6;
              } else if (MainGame.volumeLevel > 0) {
                MainGame.volumeLevel = 0;
              } else {
                MainGame.volumeLevel = 5;
              }
              break;

            case 8:
              applyVolume(MainGame.volumeLevel);
              pending = 1;
              break;
          }
          // Confirming applies the volume and returns straight to a mode 0 screen, so the pending
          // value set above is never read.
          if (gameAction == 8 || keyCode == confirmKey) {
            applyVolume(MainGame.volumeLevel);
            return new MenuScreen(0);
          }
        } else if (mode == 4) {
          // Settings take effect on every pass as the option changes; confirming is not needed to
          // apply them.
          switch (getSelectedAction()) {
            case 11:
              applyVolume(menuList.getSelected().getSelectedValue());
              break;

            case 12:
              // 6 is the value stored for the ON option in this row's actions.
              SoundPlayer.setVibration(menuList.getSelected().getSelectedValue() == 6);
              break;

            default:
              if (gameAction == 8 || keyCode == confirmKey) {
                pending = 1;
              }
              break;
          }
          // Actions 11, 12 and 13 have no case in the dispatch below, so leaving this screen by
          // confirm or back makes update return null.
          if (keyCode == backKey) {
            pending = 2;
          }
        } else if (mode == 7) {
          switch (getSelectedAction()) {
            case 23:
              MainGame.backgroundIndex = menuList.getSelected().getSelectedValue();
              break;

            case 24:
              // Counts polling passes while the chosen track differs from the one playing; each
              // pass stops all sound, and at 6 passes (about 1.2 s of 200 ms sleeps) the new track
              // starts.
              if ((MainGame.musicIndex = menuList.getSelected().getSelectedValue()) != MainGame.playingMusic) {
                pendingCount++;
                SoundPlayer.stopAll();
                if (pendingCount == 6) {
                  MainGame.playingMusic = MainGame.musicIndex;
                  // Option values 11 to 14 map to sounds[2] to sounds[5]; for example, musicIndex
                  // 12 plays sounds[3].
                  MainGame.sounds[2 + MainGame.musicIndex - 11].play(0);
                  pendingCount = 0;
                }
              }
              break;

            default:
              if (gameAction == 8 || keyCode == confirmKey) {
                pending = 1;
              }
              break;
          }
        } else if (gameAction == 8 || keyCode == confirmKey) {
          pending = 1;
        }
        refresh();
        sleep(200L);
      }
      // Blink the chosen item a few times before acting on it
      if (pending == 1 && menuList != null) {
        while (true) {
          ChoiceItem menuitem = menuList.getSelected();
          if (++ChoiceItem.blinkCount % 2 == 0) {
            menuitem.setVisible(!menuitem.visible);
          }
          if (ChoiceItem.blinkCount >= 5) {
            ChoiceItem.blinkCount = 0;
            break;
          }
          sleep(60L);
        }
      }
      // Pending is cleared before acting, so a screen shown with showModal and followed by continue
      // starts a new input pass when this loop resumes.
      pending = 0;
      switch (getSelectedAction()) {
        case 0:
        case 2:
        case 20:
        case 21:
        case 22:
        {
          // scale is later passed as LevelScreen(scale - 1, 0), so 1, 2 and 3 select LevelScreen
          // arguments 0, 1 and 2.
          switch (getSelectedAction()) {
            case 0:
              MainGame.gameMode = 0;
              MainGame.scale = 1;
              break;

            case 2:
              MainGame.gameMode = 4;
              MainGame.scale = 1;
              break;

            case 20:
              MainGame.gameMode = 1;
              MainGame.scale = 1;
              break;

            case 21:
              MainGame.gameMode = 2;
              MainGame.scale = 2;
              break;

            case 22:
              MainGame.gameMode = 3;
              MainGame.scale = 3;
              break;
          }
          // Load the level table from the "lv" resource, one comma-separated row per line
          int[][] table = MainGame.layoutTable;
          InputStream is = null;
          // Holds up to 16 comma-separated fields per line.
          String[] row = new String[16];
          int line = 0;
         
          int bufferLen = 0;
          // Characters past 256 on one line are dropped, so longer lines are truncated.
          byte[] buffer = new byte[256];
          // If the resource is absent, is stays null and the first read throws into the catch
          // below, leaving the table unchanged.
          try {
            is = getClass().getResourceAsStream("/lv");
          } catch (Exception e) {
          }
          try {

            int ch;
            // A final line without a trailing newline is never parsed, and any parse or index
            // exception stops reading, keeping the rows stored so far.
            while ((ch = is.read()) != -1) {
              switch (ch) {
                case '\r':
                  break;

                case '\n':
                  String lineStr = new String(buffer, 0, bufferLen);
                  int fieldCount = MainGame.splitByComma(lineStr, ',', row);
                  bufferLen = 0;
                  for (int col = 0; col < fieldCount; col++) {
                    table[line][col] = Integer.parseInt(row[col]);
                  }

                  line++;
                  break;

                default:
                  if (bufferLen < buffer.length) {
                    buffer[bufferLen++] = (byte) ch;
                  }
                  break;
              }
            }
          } catch (Exception e) {
          }

          if (is != null) {
            try {
              is.close();
            } catch (Exception e) {
            }
          }
          // gameMode selects the table row: 0 for the first mode, 1..3 for the three modes of screen
          // 6, and 4 for the third main-menu entry.
          MainGame.selectedGoal = MainGame.layoutTable[MainGame.gameMode][0];
          MainGame.levelsPerTopic = MainGame.layoutTable[MainGame.gameMode][1];
          MainGame.topicCount = MainGame.layoutTable[MainGame.gameMode][2];
          MainGame.stageCount = MainGame.layoutTable[MainGame.gameMode][3];
          MainGame.score = 0;
          MainGame.bossesDefeated = 0;
          // Action 0 goes to ScoreScreen and action 2 starts the game directly; actions 20 to 22
          // first show LevelScreen modally and set levelSelect.
          if (getSelectedAction() == 0) {
            return new ScoreScreen(0);
          }
          if (getSelectedAction() != 2) {
            BaseCanvas.showModal(new LevelScreen(MainGame.scale - 1, 0));
            MainGame.levelSelect = true;
          }
          MainGame.level = 1;
          return new GameScreen();
        }

        case 1:
          // Both the chosen and the playing track are reset to 0. If authorized and
          // showRatingPrompt returns false, the main menu is shown again; otherwise the screen
          // goes to mode 7.
          MainGame.musicIndex = MainGame.playingMusic = 0;
          if (MainGame.authorized && !MainGame.showRatingPrompt(this)) {
            return new MenuScreen(1);
          }
          return new MenuScreen(7);

        case 3:
          // Modal sub-screens return here; continue restarts the outer loop on the same list.
          BaseCanvas.showModal(new MenuScreen(4));
          continue;

        case 4:
          BaseCanvas.showModal(new MenuScreen(5));
          continue;

        case 5:
          BaseCanvas.exitGame();
          continue;

        case 8:
          // Sets animating, so the next outer pass runs mode 0's six-frame slide instead of
          // polling input.
          SoundPlayer.stopAll();
          MainGame.splashImage = MainGame.loadMaskedImage("bg", "bg_r");
          animating = true;
          continue;

        case 9:
          BaseCanvas.openLink(0, null);
          continue;

        case 10:
          return new MenuScreen(1);

        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        {
          int topic = 0;
          switch (getSelectedAction()) {
            case 14:
              topic = 5;
              break;

            case 15:
              topic = 0;
              break;

            case 16:
              topic = 1;
              break;

            case 17:
              topic = 2;
              break;

            case 18:
              topic = 3;
              break;

            case 19:
              topic = 4;
              break;
          }
          BaseCanvas.showModal(new PagedItemList(topic));
          continue;
        }

        case 25:
          // Background values 7 to 10 and music values 11 to 14 are rebased to 0 to 3; for
          // example, a stored background 9 becomes 2.
          if (MainGame.backgroundIndex >= 7) {
            MainGame.backgroundIndex -= 7;
          }
          if (MainGame.musicIndex >= 11) {
            MainGame.musicIndex -= 11;
          }

          return new MenuScreen(6);

        default:
          return null;
      }
    }
  }

 

  /**
   * Returns -1 in mode 3, where no list exists; -1 matches no dispatch case, so it falls to the
   * default.
   */
  public final int getSelectedAction() {
    if (menuList != null) {
      return menuList.getSelected().action;
    }
    return -1;
  }

  /**
   * Levels 1 to 5 set volume 20 to 100 in steps of 20; level 0 mutes instead of setting a zero
   * volume.
   */
  private static void applyVolume(int level) {
    MainGame.volumeLevel = level;
    if (level > 0) {
      SoundPlayer.setMuted(false);
      SoundPlayer.setVolume(level * 20);
    } else {
      SoundPlayer.setMuted(true);
    }
  }
}
