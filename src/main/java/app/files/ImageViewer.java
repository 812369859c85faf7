package app.files;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewer extends Canvas implements Runnable {
  // Параметры изображения (путь к файлу, имя файла и изображение)
  private FileConnection file;
  private String folderPath;
  private String fileName;
  private String errorMessage;
  // Поток ввода
  private InputStream inputStream;
  // Изображение
  private Image image;
  // Ширина и высота дисплея
  private int canvasWidth;
  private int canvasHeight;
  // Координаты для текста в верхней строке
  private int textX;
  // Координаты для изображения
  private int imageX;
  private int imageY;
  // Ширина и высота изображения
  private int imageWidth;
  private int imageHeight;
  // Текущий индекс изображения при перелистывании
  private int currentIndex;
  // Создание шрифта
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private int fontHeight = font.getHeight();
  // Для потока
  private volatile boolean running;
  private Thread thread;

  public ImageViewer(String folderPath, String fileName) {
    setFullScreenMode(true);
    this.fileName = fileName;
    this.folderPath = folderPath;
    running = true;
    errorMessage = "Open Failed!";
    // Remembered so up/down keys can step through neighbouring list entries from the one that was
    // opened.
    currentIndex = FileBrowser.fileList.getSelectedIndex();
    canvasWidth = this.getWidth();
    canvasHeight = this.getHeight();
    // Centres the name; when the name is wider than the screen this goes negative and run() then
    // scrolls it.
    textX = (canvasWidth - font.stringWidth(fileName)) / 2;
    // Image is drawn with HCENTER|VCENTER, so these are the image's centre, not its corner.
    imageX = canvasWidth / 2;
    imageY = canvasHeight / 2;
    image = null;
    try {
      // folderPath already ends in "/" as built by the browser.
      file = (FileConnection) Connector.open("file:///" + folderPath + fileName, Connector.READ);
      inputStream = file.openInputStream();
      image = Image.createImage(inputStream);
      inputStream.close();
      file.close();
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
      // Запускаем поток прокрутки имени
      if ((thread == null) || !thread.isAlive()) {
        thread = new Thread(this);
        thread.start();
      }
    } catch (Exception exc) {
      image = null;
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException exc1) {
        }
      }
      if (file != null) {
        try {
          file.close();
        } catch (IOException exc1) {
        }
      }
      // On failure image stays null, so paint falls into its catch and shows errorMessage.
      Main.Error(exc.toString());
    }
  }

  // Прокрутка имени файла в верхней строке
  public final void run() {
    while (running) {
      // Если ширина дисплея меньше ширины имени файла, то надпись смещается
      if (canvasWidth < font.stringWidth(fileName)) {
        // Moves left 2 pixels every 20 ms; once the whole name has passed off the left edge it
        // restarts from the right.
        textX -= 2;
      }
      if (textX < -font.stringWidth(fileName)) {
        textX = canvasWidth;
      }
      // Пауза
      try {
        Thread.sleep(20);
      } catch (Exception e) {
      }
    }
  }

  public final void paint(Graphics g) {
    // Задаём шрифт для вывода текста
    g.setFont(font);
    // Цвет фона
    g.setColor(Main.bgColor);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    try {
      // Рисуем изображение
      g.drawImage(image, imageX, imageY, Graphics.HCENTER | Graphics.VCENTER);
    } catch (Exception exc) {
      g.setColor(240, 0, 0);
      g.drawString(errorMessage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
    // Если включены панели, то выводим их
    if (Main.showOverlay) {
      EditorScreen.drawGradient(0, 20, 50, 0, 120, 150, g, 0, 0, canvasWidth, fontHeight + 1);
      EditorScreen.drawGradient(0, 120, 150, 0, 20, 50, g, 0, canvasHeight - fontHeight - 1, canvasWidth, fontHeight + 1);
      // цвет текста
      g.setColor(255, 255, 255);
      // Рисуем бегущую строку
      g.drawString(fileName, textX, 0, Graphics.LEFT | Graphics.TOP);
      // Вывод ширины и высоты изображения
      g.drawString(imageWidth + "x" + imageHeight, 4, canvasHeight - fontHeight, Graphics.LEFT | Graphics.TOP);
      // правый нижний угол
      g.drawString("Back", canvasWidth - font.stringWidth("Back") - 3, canvasHeight - fontHeight, Graphics.LEFT | Graphics.TOP);
    }
    // Asks for the next frame at once, so the scrolling name is redrawn continuously without a
    // timer.
    repaint();
  }

  private void openImageAt(int index) {
    // Stops this viewer's scroll thread before a new viewer with its own thread replaces it.
    running = false;
    FileBrowser.fileList.setSelectedIndex(index, true);
    Main.display.setCurrent(new ImageViewer(folderPath, fileName));
  }

  public final void keyPressed(int keyCode) {
    switch (keyCode) {
        // Правая софт-клавиша (Back)
      case -7:  {
        // Empties the message so any late repaint of this canvas shows no error text.
        errorMessage = new String();
        // Остановить анимацию
        running = false;
        // Сбросить изображение
        image = null;
        Main.display.setCurrent(FileBrowser.fileList);
        break;
      }
         // Курсор вверх
    case -1:{
        String lowerName;
        do{
        currentIndex--;
        // Index 0 is the ".." entry, so moving up wraps at 0 (not below it) to the last entry; a
        // folder with no image besides the current one keeps looping back to it.
        if (currentIndex <= 0){
        currentIndex = FileBrowser.fileList.size()-1;
        }
        lowerName = FileBrowser.fileList.getString(currentIndex).toLowerCase();
        } while(!(lowerName.endsWith(".png")
        || lowerName.endsWith(".bmp")
        || lowerName.endsWith(".gif")
        || lowerName.endsWith(".jpg")
        || lowerName.endsWith(".jpeg")));
        fileName = FileBrowser.fileList.getString(currentIndex);
        openImageAt(currentIndex);
        break;
        }
         // Курсор вниз
     case -2:{
        String lowerName;
        do{
        currentIndex++;
        if (currentIndex > FileBrowser.fileList.size()-1){
        // Wrapping restarts at 1 to skip the ".." entry at index 0.
        currentIndex = 1;
        }
        lowerName = FileBrowser.fileList.getString(currentIndex).toLowerCase();
        } while(!(lowerName.endsWith(".png")
        || lowerName.endsWith(".bmp")
        || lowerName.endsWith(".gif")
        || lowerName.endsWith(".jpg")
        || lowerName.endsWith(".jpeg")));
        fileName = FileBrowser.fileList.getString(currentIndex);
        openImageAt(currentIndex);
        break;
        }
      // Toggles black and white background.
      case KEY_STAR:
        if (Main.bgColor == 0x0) {
          Main.bgColor = 0xffffff;
        } else if (Main.bgColor == 0xffffff) {
          Main.bgColor = 0x0;
        }
        break;
      // Hides or shows the top and bottom bars.
      case KEY_POUND:
        Main.showOverlay = !Main.showOverlay;
        break;
        // Стрелка вниз
      case KEY_NUM2:
        scrollDown();
        break;
        // Стрелка вверх
      case KEY_NUM8:
        scrollUp();
        break;
        // Стрелка вправо 
      case KEY_NUM4:
        panRight();
        break;
        // Стрелка влево 
      case KEY_NUM6:
        panLeft();
        break;
        // Вернуть картинку в центр экрана
      case KEY_NUM5:
        imageX = canvasWidth / 2;
        imageY = canvasHeight / 2;
        break;
        // Вверх и вправо
      case KEY_NUM7:
        scrollUp();
        panRight();
        break;
        // Влево и вверх
      case KEY_NUM9:
        panLeft();
        scrollUp();
        break;
        // Вниз и влево
      case KEY_NUM3:
        scrollDown();
        panLeft();
        break;
        // Вниз и вправо
      case KEY_NUM1:
        scrollDown();
        panRight();
        break;
    }
  }

  public final void keyRepeated(int keyCode) {
    keyPressed(keyCode);
  }

  // Листание изображения вниз
  private void scrollDown() {
    if (imageHeight > canvasHeight) {
      imageY += 20;
      // Image centre may move down to imageHeight/2, which puts the image's top edge at y 0.
      // Example: height 400 on a 320 screen allows centre y from 120 to 200.
      if (imageY > (imageHeight / 2)) {
        imageY = (imageHeight / 2);
      }
    }
  }

  // Листание изображения вверх
  private void scrollUp() {
    if (imageHeight > canvasHeight) {
      imageY -= 20;
      // Keeps the bottom edge no higher than the screen bottom.
      if (imageY + (imageHeight / 2) < canvasHeight) {
        imageY = canvasHeight - (imageHeight / 2);
      }
    }
  }

  // Листание изображения вправо
  private void panRight() {
    if (imageWidth > canvasWidth) {
      imageX += 20;
      // Same limit as scrolling, horizontally: left edge no further right than x 0.
      if (imageX > (imageWidth / 2)) {
        imageX = (imageWidth / 2);
      }
    }
  }

  // Листание изображения влево
  private void panLeft() {
    if (imageWidth > canvasWidth) {
      imageX -= 20;
      if (imageX + (imageWidth / 2) < canvasWidth) {
        imageX = canvasWidth - (imageWidth / 2);
      }
    }
  }
}
