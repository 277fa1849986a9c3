/*
 * Keeps the data of one payment transaction for the receipt and stores it in an app-private file
 * as an encrypted XML document. Every data field is static, so all instances read and write the
 * same values, and a setter or readFromFile call on one instance is seen by every other.
 * saveToFile builds the XML from the getters, escapes each value and passes the text through
 * CriptoAES.encrypt with the device id from AppInfo. readFromFile reverses this with
 * CriptoAES.decrypt and a pull parser that fills the fields by tag name. Both need an instance
 * built with a Context, and both report status as an int: 0 on success and a negative code on
 * failure.
 */
package br.com.jaldazo.msitef.model;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import br.com.jaldazo.msitef.cripto.CriptoAES;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**********************************************************************************
 * 	Classe que centraliza os dados da transação para impressão de comprovante
 * 	
 * 
 **********************************************************************************/
public class DadosTransacao {

	/**
	 * Interface com as chaves dos dados adicionais da transação.
	 */

	public interface InterfaceDadosTransacao {
		/**
		 * These values are the XML element names that readFromFile matches. saveToFile writes the
		 * same names as literal text, so changing a value here needs the same change there. Note
		 * that several values differ from their constant names, e.g. COD_OPERADOR is "OPERADOR"
		 * and HORA_FISCAL is "HORA".
		 */
		public static final String CNPJ_CPF = "CNPJ_CPF";
		public static final String COD_OPERADOR = "OPERADOR";
		public static final String RESULT="RESULT";
		public static final String CODRESP="CODRESP";
		public static final String HORA_FISCAL = "HORA";
		public static final String DATA_FISCAL = "DATA";
		public static final String NUM_CUPOM_FISCAL = "NUMERO_CUPOM";
		public static final String COMP_DADOS_CONF = "COMP_DADOS_CONF";
		public static final String CODTRANS = "CODTRANS";
		public static final String TIPO_PARC = "TIPO_PARC";
		public static final String VLTROCO = "VLTROCO";
		public static final String REDE_AUT = "REDE_AUT";
		public static final String BANDEIRA = "BANDEIRA";
		public static final String NSU_SITEF = "NSU_SITEF";
		public static final String NSU_HOST = "NSU_HOST";
		public static final String COD_AUTORIZACAO = "COD_AUTORIZACAO";
		public static final String NUM_PARC	= "NUM_PARC";
		
	}
	
	/**
	 * Name of the single file in the app's private storage that both readFromFile and saveToFile
	 * use, so each save replaces the one stored transaction.
	 */
	private static String arq_config = "msitef_dadosTrn.xml";
	/**
	 * The only per-instance field. It is used to open the private file and is passed to
	 * AppInfo.getDeviceId, whose result is the first argument to CriptoAES.
	 */
	private Context contextActivity;
	private static String cnpjCpf;
	private static String cupomFiscal;
	private static String dataFiscal;
	private static String horaFiscal;
	private static String operador;
	/**
	 * Counter kept by geradorNumeroCupomFiscal. It is separate from cupomFiscal, which that method
	 * never sets and which saveToFile writes as NUMERO_CUPOM.
	 */
	private static int numeroCupomFiscal;
	private static String result;
	private static String codresp;
	private static String comp_dados_conf;
	private static String num_parc;
	private static String codtrans;
	private static String tipo_parc;
	private static String vltroco;
	private static String rede_aut;
	private static String bandeira;
	private static String nsu_sitef;
	private static String nsu_host;
	private static String cod_autorizacao;
	
  
  public DadosTransacao(Context pcontext) {
	  
	  this.contextActivity = pcontext;
  }
  
  public DadosTransacao(Activity pcontext) {
	  
	  this.contextActivity = pcontext.getBaseContext();
  }

  /**
   * Leaves contextActivity null. readFromFile and saveToFile then fail inside their try blocks and
   * return -4. Getters, setters, getHora, getData and geradorNumeroCupomFiscal, which takes its
   * own Context, still work.
   */
  public DadosTransacao() {
	  	  
  }
  
  /**
   * Expects the parser to be on a field's START_TAG. For an empty element, next() lands on its
   * END_TAG and "" is returned. For an element holding text, the text is returned as is,
   * whitespace included, and nextTag() moves onto the END_TAG. Either way the readFromFile loop
   * resumes from the field's END_TAG.
   */
  private String getTextForTag(XmlPullParser parser)
  throws XmlPullParserException, IOException {

	String aTextForTag = "";
	if (isTagWithText(parser.next()) && parser.getEventType() == XmlPullParser.TEXT) {
		  aTextForTag = parser.getText();
		  parser.nextTag(); // Forçar a leitura do próximo token.
	}
	
	return aTextForTag;
  }
  
  // Métodos para ler e gravar dados em arquivo.
	
	//-------------------------------------------------------------------------------
	// Ler arquivo de transação do último pagamento - método readFromFile()
	//-------------------------------------------------------------------------------
	/*
	msitef : <RAIZ>
		CNPJ_CPF		: <CNPJ/CPF>
		OPERADOR		: <cod_operador>
		NUMERO_CUPOM	: <cupom fiscal>
		DATA			: <data formato yyyyMMdd>
		HORA			: <hora formato HHmmss>
		RESULT		 	: <status do pagamento>
		CODRESP			: <codigo de resposta>
		NUM_PARC		: <Numero de Parcelas>
		CODTRANS		: <Codigo da transacao>
		TIPO_PARC		: <Tipo de Parcelamento>
		VLTROCO			: <Valor Troco>
		REDE_AUT		: <Rede Autorizada>
		BANDEIRA		: <Bandeira>
		NSU_SITEF		: <NSU SITEF>
		NSU_HOST		: <NSU HOST>
		COD_AUTORIZACAO	: <Cod Autorização>
		COMP_DADOS_CONF	: <Dados do comprovante>			
	*/
	
  
  public int readFromFile() {
		
	  // Status codes: 0 means read ok; -4 means any exception (no file yet, decrypt or parse
	  // failure, null context); -5 means no CNPJ/CPF value; -6 means the decrypted text could not
	  // be turned into bytes.
	  int  retorno = 0;
	  
	  FileInputStream vIs = null;
	  
	  try {
		  
		  // Throws FileNotFoundException when saveToFile has never written the file, which ends as
		  // -4.
		  vIs = contextActivity.openFileInput(arq_config);
		  
		  InputStreamReader vIsr = new InputStreamReader ( vIs );
		  BufferedReader buffreader = new BufferedReader ( vIsr );
		  
		  String line = "";
		  StringBuffer buffer = new StringBuffer("");
		  String lineSeparator = System.getProperty("line.separator");
		  
		  // readLine strips line terminators, so the loop adds the platform separator back after
		  // every line, the last one included.
		  while (( line = buffreader.readLine()) != null) {
				buffer.append(line);
				buffer.append(lineSeparator);
			}
		  
		  // Uses the same device-id argument that saveToFile passes to CriptoAES.encrypt.
		  String xml = CriptoAES.decrypt((new AppInfo().getDeviceId(contextActivity)), new String(buffer));
		  
		  
		  // O arquivo é gravado criptografado.
		  ByteArrayInputStream vArqStream = null;
		  
		  try {
			  // If decrypt returned null, getBytes throws NullPointerException. It is caught here,
			  // so that case yields -6 rather than -4.
			  vArqStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		  } catch (Exception e) {
			  retorno = -6;
		  }
		  
		  if( retorno == 0 )
		  {
			  XmlPullParser parser = Xml.newPullParser();
	
			  // With namespaces off, getName returns element names exactly as written, e.g.
			  // "CNPJ_CPF", which is what the equals checks compare against.
			  parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			  // A null encoding lets the parser work out the charset from the stream itself.
			  parser.setInput(vArqStream, null);
	
			  
			  // Skips the XML declaration and any leading whitespace to reach the first start tag.
			  // If that tag isn't msitef, require throws and the method returns -4.
			  parser.nextTag();
			 
			  // Se não for a tag msitef ocorreu um erro – falha de entrada de dados.
			  parser.require(XmlPullParser.START_TAG, null, "msitef");
			  // The loop stops at the first END_TAG reached at this level, which is </msitef>,
			  // because every branch leaves the parser on the END_TAG of the element it handled.
			  // Whitespace text between elements is skipped by the continue.
			  while (parser.next() != XmlPullParser.END_TAG) {
				
				  if (parser.getEventType() != XmlPullParser.START_TAG) {
					  continue;
				  }
				  String name = parser.getName();
				 
				  // A repeated tag overwrites the earlier value. A tag missing from the file
				  // leaves its static field with whatever value it already had, because nothing is
				  // cleared before reading.
				  if (name.equals(InterfaceDadosTransacao.CNPJ_CPF)) { // CNPJ ou CPF
					  this.cnpjCpf = getTextForTag(parser);		
				  } else if (name.equals(InterfaceDadosTransacao.NUM_CUPOM_FISCAL)) {
					  this.cupomFiscal = getTextForTag(parser);  
				  } else if (name.equals(InterfaceDadosTransacao.DATA_FISCAL)) {
					  this.dataFiscal = getTextForTag(parser);		  
				  } else if (name.equals(InterfaceDadosTransacao.HORA_FISCAL)) {
					  this.horaFiscal = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.COD_OPERADOR)) {
					  this.operador = getTextForTag(parser);		
				  } else if (name.equals(InterfaceDadosTransacao.RESULT)) {
					  this.result = getTextForTag(parser);  
				  } else if (name.equals(InterfaceDadosTransacao.CODRESP)) {
					  this.codresp = getTextForTag(parser);		  
				  } else if (name.equals(InterfaceDadosTransacao.COMP_DADOS_CONF)) {
					  this.comp_dados_conf = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.CODTRANS)) {
					  this.codtrans = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.TIPO_PARC)) {
					  this.tipo_parc = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.VLTROCO)) {
					  this.vltroco = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.REDE_AUT)) {
					  this.rede_aut = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.BANDEIRA)) {
					  this.bandeira = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.NSU_SITEF)) {
					  this.nsu_sitef = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.NSU_HOST)) {
					  this.nsu_host = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.COD_AUTORIZACAO)) {
					  this.cod_autorizacao = getTextForTag(parser);
				  } else if (name.equals(InterfaceDadosTransacao.NUM_PARC)) {
					  this.num_parc = getTextForTag(parser);
				  
				  }  else if (parser.getEventType() == XmlPullParser.START_TAG) {
					  // Ignora a tag desconhecida e todo o seu conteúdo.
					  int depth = 1;
					  // Counts nesting until the unknown element's own END_TAG. Example: for
					  // <X><Y/></Y></X>-style content such as <X><Y/></X>, Y's start raises depth
					  // to 2, Y's end lowers it to 1, and X's end lowers it to 0.
					  while (depth != 0) {
						  switch (parser.next()) {
	        			  	case XmlPullParser.END_TAG:
	        			  		depth--;
	        			  		break;
	        			  	case XmlPullParser.START_TAG:
	        			  		depth++;
						            break;
						  }
					  }
				  } else {
					  parser.nextTag();
					  throw new IllegalStateException();
				  }
			  }
	          vIs.close();
	          
	          
			  // An empty CNPJ_CPF element gives "" and passes this check. Because cnpjCpf is
			  // static, the check also passes when an earlier read or setCnpj in the same process
			  // left a value.
			  if (this.cnpjCpf == null) {	// Arquivo sem CNPJ/CPF. 
				  retorno = -5;		 
			  }
		  }
	  } catch (Exception e) {
		  retorno = -4;
	  } finally {
		  try {
			  // Closes the stream when an exception was thrown before the close inside the try.
			  if (vIs != null) vIs.close();
		  } catch (IOException e) {
		  }
	  }
	  
	  return retorno;
  }
  
  
  
  /**
   * Returns 0, or -4 when opening, encrypting or writing fails.
   */
  public int saveToFile() {
  
	  // Stays 0 unless any step below throws, including the NullPointerException from a null
	  // contextActivity.
	  int retorno = 0;
	  
	  try {
		  
		  // MODE_PRIVATE replaces any existing content, so only the latest transaction is kept.
		  FileOutputStream fOut = contextActivity.openFileOutput(arq_config, Context.MODE_PRIVATE);
		  
		  // Values are XML-escaped ('<', '&', ...), so readFromFile gets each one back as it was.
		  String dados = new StringBuffer("<msitef>\n")
		   	.append("  <CNPJ_CPF>"+ TextUtils.htmlEncode(this.getCnpj()) +"</CNPJ_CPF>\n")
		   	.append("  <OPERADOR>"+ TextUtils.htmlEncode(this.getOperador()) +"</OPERADOR>\n") 
		  	.append("  <NUMERO_CUPOM>"+ TextUtils.htmlEncode(this.getCupomFiscal()) +"</NUMERO_CUPOM>\n")
		  	.append("  <DATA>"+ TextUtils.htmlEncode(this.getDataFiscal()) +"</DATA>\n")
		  	.append("  <HORA>"+ TextUtils.htmlEncode(this.getHoraFiscal()) +"</HORA>\n")			  	
		  	.append("  <RESULT>"+ TextUtils.htmlEncode(this.getResultCode()) +"</RESULT>\n")
		   	.append("  <CODRESP>"+ TextUtils.htmlEncode(this.getCodigoResposta()) +"</CODRESP>\n")
		  	.append("  <COMP_DADOS_CONF>"+ TextUtils.htmlEncode(this.getDadosConf()) +"</COMP_DADOS_CONF>\n")
		  	.append("  <CODTRANS>"+ TextUtils.htmlEncode(this.getCodTranscao()) +"</CODTRANS>\n")
		  	.append("  <TIPO_PARC>"+ TextUtils.htmlEncode(this.getTipoParc()) +"</TIPO_PARC>\n")
		  	.append("  <VLTROCO>"+ TextUtils.htmlEncode(this.getVlTroco()) +"</VLTROCO>\n")
		  	.append("  <REDE_AUT>"+ TextUtils.htmlEncode(this.getRedeAut()) +"</REDE_AUT>\n")
		  	.append("  <BANDEIRA>"+ TextUtils.htmlEncode(this.getBandeira()) +"</BANDEIRA>\n")
		  	.append("  <NSU_SITEF>"+ TextUtils.htmlEncode(this.getNsuSitef()) +"</NSU_SITEF>\n")
		  	.append("  <NSU_HOST>"+ TextUtils.htmlEncode(this.getNsuHost()) +"</NSU_HOST>\n")
		  	.append("  <COD_AUTORIZACAO>"+ TextUtils.htmlEncode(this.getCodAut()) +"</COD_AUTORIZACAO>\n")
		  	.append("  <NUM_PARC>"+ TextUtils.htmlEncode(this.getNumParcelas()) +"</NUM_PARC>\n")	
		  	.append("</msitef>\n").toString();
		
		  // getBytes uses the platform default charset, matching the default-charset
		  // InputStreamReader that readFromFile reads with.
		  byte[] crip = CriptoAES.encrypt((new AppInfo().getDeviceId(contextActivity)), dados).getBytes();
		
		  fOut.write(crip);
		  fOut.flush();
		  fOut.close();
		  
	  } catch (Exception e) {
		  retorno = -4;
	  } 
	  
	  return retorno;
  }
  

// Incrementa o número do cupom fiscal, voltando a 1 ao atingir 1000000.
public int geradorNumeroCupomFiscal(Context context) {

	// The last cupom number is stored through Config, so the sequence continues across calls and
	// app runs.
	Config xConfig = new Config(context);
	try {
		
		// parseInt throws NumberFormatException for null, empty or non-numeric text, which sends
		// the code to the random fallback.
		this.numeroCupomFiscal = Integer.parseInt(xConfig.getNumeroCupomFiscal());
		
	} catch (NumberFormatException n) {
		
		Random gerador = new Random();
		// nextInt(999999) yields 0 to 999998, and adding 1 gives a start value from 1 to 999999.
		this.numeroCupomFiscal = gerador.nextInt(999999) + 1;
	}
	
	// Example: a stored 41 becomes 42, while a stored 999999 becomes 1.
	if( (this.numeroCupomFiscal + 1) == 1000000) {
		
		this.numeroCupomFiscal = 1;
	
	} else {
		
		this.numeroCupomFiscal++;
	}
	xConfig.setNumeroCupomFiscal(String.valueOf(numeroCupomFiscal));
	// The new number is saved before it is returned, so the next call starts from it.
	xConfig.saveToFile();
	return this.numeroCupomFiscal;
}

public String getHora() {
	
	StringBuffer str = new StringBuffer();
	SimpleDateFormat f = new SimpleDateFormat("HHmmss");
	// The FieldPosition only reports where the hour lies in the buffer; it does not change the
	// text. The result is six digits in the default time zone, e.g. 14:05:09 gives "140509".
	StringBuffer result = f.format(new Date(), str, new FieldPosition(DateFormat.Field.HOUR_OF_DAY0));
	return result.toString();
}

public String getData() {
	
	StringBuffer str = new StringBuffer();
	SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
	// Gives eight digits in the default time zone: year, then zero-padded month and day.
	StringBuffer result = f.format(new Date(), str, new FieldPosition(DateFormat.Field.YEAR));
	return result.toString();
}

/**
 * Each getter returns "" in place of null. Because of this, saveToFile never passes null to
 * TextUtils.htmlEncode, even for fields that were never set or read.
 */
public String getCnpj() {
	String rcnpjCpf = "";
	if( cnpjCpf != null ) {
	
		rcnpjCpf = cnpjCpf;
	}
	return rcnpjCpf;
}

/**
 * Each setter stores "" for a null argument. Because the fields are static, the value is seen
 * through every instance.
 */
public void setCnpj(String value) {
	if( value != null )
	{
		cnpjCpf = value;
	}
	else
	{
		cnpjCpf = "";
	}
}

public String getOperador() {
	String roperador = "";
	if( operador != null ) {
		
		roperador = operador;
	}
	return roperador;
}

public void setOperador(String value) {
	if( value != null )
	{
		operador = value;
	}
	else
	{
		operador = "";
	}
}

public String getCupomFiscal() {
	String rcupomFiscal = "";
	if( cupomFiscal != null ) {
	
		rcupomFiscal = cupomFiscal;
	}
	return rcupomFiscal;
}

public void setCupomFiscal(String cupomFiscal) {
	if( cupomFiscal != null ) {
	
		// The parameter shadows the static field, so the class name is needed to reach the field.
		DadosTransacao.cupomFiscal = cupomFiscal;
	} else {
	
		DadosTransacao.cupomFiscal = "";
	}
}

public String getDataFiscal() {
	String rdataFiscal = "";
	if( dataFiscal != null ) {
	
		rdataFiscal = dataFiscal;
	}
	return rdataFiscal;
}

public void setDataFiscal(String value) {
	if( value != null )
	{
		dataFiscal = value;
	}
	else
	{
		dataFiscal = "";
	}
}

public String getHoraFiscal() {
	String rhoraFiscal = "";
	if( horaFiscal != null ) {
	
		rhoraFiscal = horaFiscal;
	}
	return rhoraFiscal;
}

public void setHoraFiscal(String value) {
	if( value != null )
	{
		horaFiscal = value;
	}
	else
	{
		horaFiscal = "";
	}
}

public String getResultCode() {
	String rresult = "";
	if( result != null )
	{
		rresult = result;
	}
	return rresult;
}

public void setResultCode(String value) {
	if( value != null )
	{
		result = value;
	}
	else
	{
		result = "";
	}
}

public String getCodigoResposta() {
	String rcodresp = "";
	if( codresp != null )
	{
		rcodresp = codresp;
	}
	return rcodresp;
}

public void setCodigoResposta(String value) {
	if( value != null )
	{
		codresp = value;
	}
	else
	{
		codresp = "";
	}
}

public String getDadosConf() {
	String rcomp_dados_conf = "";
	if( comp_dados_conf != null )
	{
		rcomp_dados_conf = comp_dados_conf;
	}
	return rcomp_dados_conf;
}

public void setDadosConf(String value) {
	if( value != null )
	{
		comp_dados_conf = value;
	}
	else
	{
		comp_dados_conf = "";
	}
}

public String getCodTranscao() {
	String rcodtrans = "";
	if( codtrans != null )
	{
		rcodtrans = codtrans;
	}
	return rcodtrans;
}

public void setCodTranscao(String value) {
	if( value != null )
	{
		codtrans = value;
	}
	else
	{
		codtrans = "";
	}
}

public String getTipoParc() {
	String rtipo_parc = "";
	if( tipo_parc != null )
	{
		rtipo_parc = tipo_parc;
	}
	return rtipo_parc;
}

public void setTipoParc(String value) {
	if( value != null )
	{
		tipo_parc = value;
	}
	else
	{
		tipo_parc = "";
	}
}

public String getVlTroco() {
	String rvltroco = "";
	if( vltroco != null )
	{
		rvltroco = vltroco;
	}
	return rvltroco;
}

public void setVlTroco(String value) {
	if( value != null )
	{
		vltroco = value;
	}
	else
	{
		vltroco = "";
	}
}

public String getRedeAut() {
	String rrede_aut = "";
	
	if( rede_aut != null) {

		rrede_aut = rede_aut;
	}
	return rrede_aut;
}

public void setRedeAut(String value) {
	if( value != null )                    
	{
		rede_aut = value;
	}
	else
	{
		rede_aut = "";
	}
}

public String getBandeira() {
	String rbandeira = "";
	if( bandeira != null )
	{
		rbandeira = bandeira;
	}
	return rbandeira;
}

public void setBandeira(String value) {
	if( value != null )
	{
		bandeira = value;
	}
	else
	{
		bandeira = "";
	}
}

public String getNsuSitef() {
	String rnsu_sitef = "";
	if( nsu_sitef != null )
	{
		rnsu_sitef = nsu_sitef;
	}
	return rnsu_sitef;
}

public void setNsuSitef(String value) {
	if( value != null )
	{
		nsu_sitef = value;
	}
	else
	{
		nsu_sitef = "";
	}
}

public String getNsuHost() {
	String rnsu_host = "";
	if( nsu_host != null )
	{
		rnsu_host = nsu_host;
	}
	return rnsu_host;
}

public void setNsuHost(String value) {
	if( value != null )
	{
		nsu_host = value;
	}
	else
	{
		nsu_host = "";
	}
}

public String getCodAut() {
	String rcod_autorizacao = "";
	if( cod_autorizacao != null )
	{
		rcod_autorizacao = cod_autorizacao;
	}
	return rcod_autorizacao;
}

public void setCodAut(String value) {
	if( value != null )
	{
		cod_autorizacao = value;
	}
	else
	{
		cod_autorizacao = "";
	}
}

public String getNumParcelas() {
	String rnum_parc = "";
	if( num_parc != null )
	{
		rnum_parc = num_parc;
	}
	return rnum_parc;
}

public void setNumParcelas(String value) {
	if( value != null )
	{
		num_parc = value;
	}
	else
	{
		num_parc = "";
	}
}
 

/**
 * Accepts END_TAG as well as TEXT so that empty elements are recognized; getTextForTag then reads
 * text only for TEXT.
 */
private boolean isTagWithText(int pToken) {
  return pToken == XmlPullParser.TEXT || pToken == XmlPullParser.END_TAG;
}

}
