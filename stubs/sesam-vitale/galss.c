/*
 * Stand-in de la bibliothèque GALSS du lecteur SESAM-Vitale (libgalsvlux.so) et du lecteur
 * lui-même : lecture de sesam.ini et galss.ini, cartes insérées ou virtuelles (fichiers texte, un
 * groupe par ligne), codage des groupes d'informations, état du lecteur (décalage de l'horloge,
 * compteurs de lectures de cartes, contenu du TLA) dans le fichier lecteur.etat placé à côté de
 * sesam.ini. Un seul lecteur (un canal, un PAD) : tous ses noms de ressource le désignent.
 */
#include "lecteur.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static char sesamIni[1024] = "/usr/local/galss/sesam.ini";

static const char *clePCSC[] = {NULL, "pcscCPS", "pcscVitale"};
static const char *cleCarte[] = {NULL, "cps", "vitale"};
static const char *cleVirtuelle[] = {NULL, "virtuelleCPS", "virtuelleVitale"};
static const char *cleCompteur[] = {NULL, "compteur.1", "compteur.2"};

/* ---------------------------------------------------------------- groupes d'informations */

void tampon_ajouter(Tampon *t, const void *octets, size_t n)
{
	if (n == 0) return;
	t->octets = realloc(t->octets, t->taille + n);
	memcpy(t->octets + t->taille, octets, n);
	t->taille += n;
}

/* Bloc longueur : un octet sous 128, sinon 0x80|k suivi de la longueur sur k octets */
static void tampon_longueur(Tampon *t, size_t n)
{
	unsigned char bloc[5];
	int k = 1, i;
	if (n < 128) {
		bloc[0] = (unsigned char) n;
		tampon_ajouter(t, bloc, 1);
		return;
	}
	while (k < 4 && (n >> (8 * k)) != 0) k++;
	bloc[0] = (unsigned char) (0x80 | k);
	for (i = 0; i < k; i++) bloc[k - i] = (unsigned char) (n >> (8 * i));
	tampon_ajouter(t, bloc, k + 1);
}

void tampon_groupe(Tampon *t, int numGroupe, const char **champs, int nbChamps)
{
	Tampon c = {NULL, 0};
	unsigned char entete[2] = {(unsigned char) (numGroupe >> 8), (unsigned char) numGroupe};
	int i;
	for (i = 0; i < nbChamps; i++) {
		tampon_longueur(&c, strlen(champs[i]));
		tampon_ajouter(&c, champs[i], strlen(champs[i]));
	}
	tampon_ajouter(t, entete, 2);
	tampon_longueur(t, c.taille);
	tampon_ajouter(t, c.octets, c.taille);
	free(c.octets);
}

/* Bloc longueur lu à *pos, -1 s'il dépasse la fin */
static long lire_longueur(const unsigned char *buf, size_t fin, size_t *pos)
{
	long n;
	int k;
	if (*pos >= fin) return -1;
	n = buf[(*pos)++];
	if (n < 128) return n;
	k = n & 0x7F;
	if (k > 4 || *pos + k > fin) return -1;
	for (n = 0; k > 0; k--) n = (n << 8) | buf[(*pos)++];
	return n;
}

int groupe_suivant(const unsigned char *buf, size_t taille, size_t *pos, Groupe *g)
{
	long lg;
	if (*pos + 2 >= taille) return 0;
	g->num = (buf[*pos] << 8) | buf[*pos + 1];
	g->debut = *pos;
	*pos += 2;
	lg = lire_longueur(buf, taille, pos);
	if (lg < 0 || *pos + lg > taille) return 0;
	g->champs = *pos;
	*pos += lg;
	g->fin = *pos;
	return 1;
}

int groupe_chercher(const unsigned char *buf, size_t taille, int numGroupe, Groupe *g)
{
	size_t pos = 0;
	while (groupe_suivant(buf, taille, &pos, g))
		if (g->num == numGroupe) return 1;
	return 0;
}

int groupe_champ(const unsigned char *buf, const Groupe *g, int index, char *valeur, size_t taille)
{
	size_t pos = g->champs;
	long lg;
	while ((lg = lire_longueur(buf, g->fin, &pos)) >= 0 && pos + lg <= g->fin) {
		if (index-- == 0) {
			snprintf(valeur, taille, "%.*s", (int) lg, buf + pos);
			return 1;
		}
		pos += lg;
	}
	return 0;
}

int groupe_nombre(const unsigned char *buf, size_t taille)
{
	size_t pos = 0;
	Groupe g;
	int n = 0;
	while (groupe_suivant(buf, taille, &pos, &g)) n++;
	return n;
}

int rendre(Tampon *t, int code, void **sortie, unsigned int *taille)
{
	if (code != OK) {
		free(t->octets);
		t->octets = NULL;
		t->taille = 0;
	}
	*sortie = t->octets;
	*taille = (unsigned int) t->taille;
	return code;
}

int rendre_entree(int code, const unsigned char *entree, unsigned int tailleEntree, void **sortie, unsigned int *taille)
{
	Tampon t = {NULL, 0};
	if (code == OK) tampon_ajouter(&t, entree, tailleEntree);
	return rendre(&t, code, sortie, taille);
}

int rendre_version(const char *nom, const char *version, void **sortie, unsigned int *taille)
{
	Tampon t = {NULL, 0};
	const char *champs[] = {nom, version};
	tampon_groupe(&t, GROUPE_VERSION, champs, 2);
	return rendre(&t, OK, sortie, taille);
}

/* ---------------------------------------------------------------- fichiers du lecteur */

void lecteur_init(const char *fichier)
{
	if (fichier != NULL) snprintf(sesamIni, sizeof sesamIni, "%s", fichier);
}

const char *lecteur_sesamIni(void)
{
	return sesamIni;
}

/* Chemin d'un fichier placé à côté de sesam.ini */
void lecteur_chemin(const char *nom, char *chemin, size_t taille)
{
	const char *barre = strrchr(sesamIni, '/');
	snprintf(chemin, taille, "%.*s%s", barre ? (int) (barre - sesamIni + 1) : 0, sesamIni, nom);
}

static char *nettoyer(char *s)
{
	char *fin;
	while (isspace((unsigned char) *s)) s++;
	fin = s + strlen(s);
	while (fin > s && isspace((unsigned char) fin[-1])) *--fin = 0;
	return s;
}

/* Une ligne d'un fichier ini : 1 pour « cle=valeur », la section courante suit les « [nom] » */
static int ini_ligne(char *ligne, char *section, size_t tailleSection, char **cle, char **valeur)
{
	char *l = nettoyer(ligne), *egal;
	if (*l == '[') {
		l[strcspn(l, "]")] = 0;
		snprintf(section, tailleSection, "%s", l + 1);
		return 0;
	}
	egal = strchr(l, '=');
	if (egal == NULL || *l == ';' || *l == '#') return 0;
	*egal = 0;
	*cle = nettoyer(l);
	*valeur = nettoyer(egal + 1);
	return 1;
}

int ini_lire(const char *fichier, const char *section, const char *cle, char *valeur, size_t taille)
{
	char ligne[1024], courante[256] = "", *c, *v;
	int trouve = 0;
	FILE *f = fopen(fichier, "r");
	if (f == NULL) return 0;
	while (!trouve && fgets(ligne, sizeof ligne, f) != NULL) {
		if (ini_ligne(ligne, courante, sizeof courante, &c, &v) && strcasecmp(courante, section) == 0 && strcasecmp(c, cle) == 0) {
			snprintf(valeur, taille, "%s", v);
			trouve = 1;
		}
	}
	fclose(f);
	return trouve;
}

/* Un nom de ressource est "" (lecteur par défaut), un NomLAD de galss.ini ou un nom PC/SC de sesam.ini */
int lecteur_ressource(const char *nom)
{
	char chemin[1024], ligne[1024], section[256] = "", *c, *v;
	int coupleur, connu = 0;
	FILE *f;
	if (nom == NULL || *nom == 0) return OK;
	for (coupleur = COUPLEUR_PS; coupleur <= COUPLEUR_VITALE; coupleur++)
		if (ini_lire(sesamIni, "LECTEUR", clePCSC[coupleur], ligne, sizeof ligne) && strcmp(ligne, nom) == 0) return OK;
	lecteur_chemin("galss.ini", chemin, sizeof chemin);
	if ((f = fopen(chemin, "r")) == NULL) return ERR_RESSOURCE;
	while (!connu && fgets(ligne, sizeof ligne, f) != NULL)
		connu = ini_ligne(ligne, section, sizeof section, &c, &v) && strcasecmp(c, "NomLAD") == 0 && strcmp(v, nom) == 0;
	fclose(f);
	return connu ? OK : ERR_RESSOURCE;
}

/*
 * Lecture de la carte du coupleur : la carte virtuelle que sesam.ini désigne (sauf en mode CAS 0),
 * sinon la carte insérée. Chaque ligne "numéro|champ|champ..." devient un groupe ; "CODE|xxxx"
 * donne le code porteur ; les autres lignes sont ignorées. Une lecture réussie compte pour le
 * compteur du coupleur.
 */
int lecteur_carte(int coupleur, Tampon *groupes, char *code, size_t tailleCode)
{
	char repertoire[512] = "", fichier[256] = "", cas[8] = "1", chemin[1024], ligne[4096], *champs[32], *sep;
	char *compteur;
	FILE *f;
	ini_lire(sesamIni, "LECTEUR", "cartes", repertoire, sizeof repertoire);
	ini_lire(sesamIni, "CARTES", "modeCAS", cas, sizeof cas);
	if (strcmp(cas, "0") == 0 || !ini_lire(sesamIni, "CARTES", cleVirtuelle[coupleur], fichier, sizeof fichier))
		ini_lire(sesamIni, "CARTES", cleCarte[coupleur], fichier, sizeof fichier);
	snprintf(chemin, sizeof chemin, "%s/%s", repertoire, fichier);
	if (*fichier == 0 || (f = fopen(chemin, "r")) == NULL)
		return coupleur == COUPLEUR_PS ? ERR_CARTE_PS : ERR_CARTE_VITALE;
	while (fgets(ligne, sizeof ligne, f) != NULL) {
		int n = 1;
		champs[0] = nettoyer(ligne);
		while (n < 32 && (sep = strchr(champs[n - 1], '|')) != NULL) {
			*sep = 0;
			champs[n++] = sep + 1;
		}
		if (strcmp(champs[0], "CODE") == 0 && n > 1) snprintf(code, tailleCode, "%s", champs[1]);
		else if (isdigit((unsigned char) *champs[0])) tampon_groupe(groupes, atoi(champs[0]), (const char **) champs + 1, n - 1);
	}
	fclose(f);
	compteur = etat_lire(cleCompteur[coupleur]);
	snprintf(ligne, sizeof ligne, "%ld", (compteur ? atol(compteur) : 0) + 1);
	free(compteur);
	etat_ecrire(cleCompteur[coupleur], ligne);
	return OK;
}

/* ---------------------------------------------------------------- état du lecteur (lecteur.etat) */

char *etat_lire(const char *cle)
{
	char chemin[1024], *ligne = NULL, *valeur = NULL;
	size_t n = 0, lg = strlen(cle);
	FILE *f;
	lecteur_chemin("lecteur.etat", chemin, sizeof chemin);
	if ((f = fopen(chemin, "r")) == NULL) return NULL;
	while (valeur == NULL && getline(&ligne, &n, f) > 0) {
		if (strncmp(ligne, cle, lg) == 0 && ligne[lg] == '=') {
			ligne[strcspn(ligne, "\n")] = 0;
			valeur = strdup(ligne + lg + 1);
		}
	}
	free(ligne);
	fclose(f);
	return valeur;
}

/* Remplace la ligne « cle=... » ; valeur NULL la retire */
void etat_ecrire(const char *cle, const char *valeur)
{
	char chemin[1024], *ligne = NULL;
	size_t n = 0, lg = strlen(cle);
	Tampon t = {NULL, 0};
	FILE *f;
	lecteur_chemin("lecteur.etat", chemin, sizeof chemin);
	if ((f = fopen(chemin, "r")) != NULL) {
		while (getline(&ligne, &n, f) > 0)
			if (strncmp(ligne, cle, lg) != 0 || ligne[lg] != '=') tampon_ajouter(&t, ligne, strlen(ligne));
		fclose(f);
	}
	free(ligne);
	if ((f = fopen(chemin, "w")) != NULL) {
		if (t.taille > 0) fwrite(t.octets, 1, t.taille, f);
		if (valeur != NULL) fprintf(f, "%s=%s\n", cle, valeur);
		fclose(f);
	}
	free(t.octets);
}

/* Les octets sont gardés en hexadécimal */
void etat_lire_octets(const char *cle, Tampon *t)
{
	char *hex = etat_lire(cle);
	unsigned int octet;
	size_t i;
	for (i = 0; hex != NULL && hex[i] && hex[i + 1] && sscanf(hex + i, "%2x", &octet) == 1; i += 2) {
		unsigned char c = (unsigned char) octet;
		tampon_ajouter(t, &c, 1);
	}
	free(hex);
}

void etat_ecrire_octets(const char *cle, const unsigned char *octets, size_t taille)
{
	char *hex = malloc(2 * taille + 1);
	size_t i;
	for (i = 0; i < taille; i++) sprintf(hex + 2 * i, "%02X", octets[i]);
	hex[2 * taille] = 0;
	etat_ecrire(cle, taille > 0 ? hex : NULL);
	free(hex);
}

/* ---------------------------------------------------------------- API GALSS */

/* Nombre de lectures de cartes faites sur le coupleur (1 PS, 2 Vitale) du lecteur nommé */
int GALSS_LireCompteurCarte(const char *ressourceLecteur, int numCoupleur, unsigned int *compteur)
{
	char *valeur;
	int ret = lecteur_ressource(ressourceLecteur);
	if (ret != OK) return ret;
	if (numCoupleur != COUPLEUR_PS && numCoupleur != COUPLEUR_VITALE) return ERR_DONNEES;
	valeur = etat_lire(cleCompteur[numCoupleur]);
	*compteur = valeur ? (unsigned int) atol(valeur) : 0;
	free(valeur);
	return OK;
}
