package ixvilor.movil.simtrampeo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Inicio de la app en Robolectric (el teléfono): da un IMEI, arranca el servidor de reemplazo,
 * abre la pantalla de selección, imprime sus textos, descarga el catálogo de trampas (menú
 * "Actualizar ubicaciones") y guarda la imagen de la pantalla en target/seleccion.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio
{
	@Test
	public void iniciar() throws Exception
	{
		// This class doesn't extend Ayuda, so it sets the IMEI and starts the server itself.
		Ayuda.darIMEI();
		Ayuda.iniciarServidor();
		seleccion pantalla = Robolectric.buildActivity(seleccion.class).setup().get();
		Ayuda.esperar();
		View raiz = pantalla.getWindow().getDecorView();
		imprimirTextos(raiz);
		shadowOf(pantalla).clickMenuItem(R.id.optActualizarUbicaciones);
		// Prints the toast and the label left by the update.
		System.out.println("Actualizar ubicaciones: " + Ayuda.ultimoMensaje() + "; " + ((TextView) pantalla.findViewById(R.id.lblUbicInfo)).getText());
		// The view must be measured and laid out at the bitmap's size before it can be drawn into
		// it.
		raiz.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		raiz.layout(0, 0, 480, 800);
		Bitmap imagen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(imagen));
		// The target directory must exist, or FileOutputStream throws.
		File png = new File("target/seleccion.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality of 100 has no effect.
			imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Imagen: " + png.getAbsolutePath());
	}

	private void imprimirTextos(View v)
	{
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimirTextos(((ViewGroup) v).getChildAt(i));
		}
	}
}
